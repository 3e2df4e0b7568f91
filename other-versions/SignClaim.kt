/*
 * Signs a JSON-array offline claim with the device identity key and returns the signature as
 * Base64. The claim is size-checked and its header matched first. The key's certificate then
 * yields a key id and a public key hex, which go with claim fields and the clock to
 * TagAutomaticClaimPolicy.validate before any signing.
 */
package expo.modules.nearbybridge

import android.util.Base64

import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey

import org.json.JSONArray

internal class SignClaim : (Array<Any?>) -> Any? {
  override fun invoke(arguments: Array<Any?>): Any? {
    val claimJson = arguments[0] as String
    // The limit counts UTF-8 bytes, not characters, so 3,000 two-byte characters (6,000 bytes)
    // fail.
    require(claimJson.toByteArray(Charsets.UTF_8).size <= 4096)
    val claim = JSONArray(claimJson)
    require(
      claim.length() == 9 &&
        claim.getString(0) == "TAG_OFFLINE_CLAIM_V1" &&
        claim.getInt(1) == 1 &&
        claim.getString(2) == "tag-reteller-ngn-v1"
    )

    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val certificate = keyStore.getCertificate("tag.wallet.identity.v1")
    val publicKey = certificate.publicKey
    val keyId = "tag-" + MessageDigest.getInstance("SHA-256")
      .digest(publicKey.encoded)
      .joinToString("", transform = HexByteFormatter)
    val ecKey = publicKey as ECPublicKey
    // Uncompressed point form: "04" plus X and Y, each left-padded to 64 hex digits because
    // toString(16) drops leading zeros, for 130 characters.
    val publicKeyHex = "04" +
      ecKey.w.affineX.toString(16).padStart(64, '0') +
      ecKey.w.affineY.toString(16).padStart(64, '0')
    val certificateHashes = claim.getJSONArray(6)

    TagAutomaticClaimPolicy.validate(
      kind = claim.getString(0),
      version = claim.getInt(1),
      profile = claim.getString(2),
      operation = claim.getString(4),
      direction = claim.getString(5),
      keyId = keyId,
      identityPublicKeyHex = publicKeyHex,
      nonce = claim.getString(7),
      timestampMillis = claim.getLong(8),
      currentTimeMillis = System.currentTimeMillis(),
      certificateHashes = List(certificateHashes.length()) { index ->
        certificateHashes.getString(index)
      }
    )

    val signature = Signature.getInstance("SHA256withECDSA").apply {
      initSign(keyStore.getKey("tag.wallet.identity.v1", null) as PrivateKey)
      // The caller's exact string bytes are signed, not a re-serialised JSONArray, so a verifier
      // must check the same text.
      update(claimJson.toByteArray(Charsets.UTF_8))
    }
    return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
  }
}
