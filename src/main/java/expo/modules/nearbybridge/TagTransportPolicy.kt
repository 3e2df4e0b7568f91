package expo.modules.nearbybridge

internal object TagTransportPolicy {
  private val wallet = Regex("tag-[a-f0-9]{64}")
  // The nearby handshake is all that may be signed while TAG is in the background.
  private val handshake = setOf("TAG_NEARBY_IDENTITY_V1", "TAG_NEARBY_PROOF_V1", "TAG_NEARBY_RECEIPT_V1", "TAG_NEARBY_FEATURES_V1")

  // "auto" uses Nearby Connections and local Wi-Fi, "nearby" and "wifi" one of them each.
  fun valid(mode: String) = mode == "auto" || mode == "nearby" || mode == "wifi"
  fun nearby(mode: String) = mode == "auto" || mode == "nearby"
  fun wifi(mode: String) = mode == "auto" || mode == "wifi"

  // Signed as this wallet and addressed to another well-formed wallet, so an empty recipient fails.
  fun backgroundAction(purpose: String, signer: String, recipient: String, sender: String) =
    purpose in handshake && signer == sender && recipient.matches(wallet) && recipient != sender
}
