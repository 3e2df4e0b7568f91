package expo.modules.nearbybridge

class TagChatIdentityFunction : () -> Map<String, Any?> {
  override fun invoke() : Map<String, Any?> {
    // Delegates entirely; the map's keys come from TagChatCrypto.identity.
    return TagChatCrypto.identity()
  }
}
