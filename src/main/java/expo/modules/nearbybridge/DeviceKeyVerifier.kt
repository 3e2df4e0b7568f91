/*
 * Checks that a message was signed by a device's EC key, callable either with typed arguments or
 * through an untyped argument array.
 */
package expo.modules.nearbybridge

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

internal class DeviceKeyVerifier : (Array<Any?>) -> Any {
  override fun invoke(arguments: Array<Any?>): Any {
    // Expects at least three String elements, in the order key, message, signature. A shorter
    // array, a null or a non-String element throws here instead of returning false.
    return invoke(arguments[0] as String, arguments[1] as String, arguments[2] as String)
  }

  // Verifies a SHA256withECDSA signature of the message against a Base64 X.509 EC public key;
  // oversized input or any failure yields false.
  operator fun invoke(devicePublicKeyBase64: String, message: String, signatureBase64: String): Boolean {
    if (devicePublicKeyBase64.length > MAX_PUBLIC_KEY_BASE64_LENGTH) return false
    // The message is measured in UTF-8 bytes, which are the bytes later fed to the signature. For
    // example, 6,000 three-byte characters make 18,000 bytes and are rejected.
    if (message.toByteArray(Charsets.UTF_8).size > MAX_CHALLENGE_MESSAGE_BYTES) return false
    if (signatureBase64.length > MAX_SIGNATURE_BASE64_LENGTH) return false
    return try {
      val publicKeyBytes = Base64.decode(devicePublicKeyBase64, Base64.NO_WRAP)
      val keyFactory = KeyFactory.getInstance("EC")
      val key: PublicKey = keyFactory.generatePublic(X509EncodedKeySpec(publicKeyBytes))
      val signature = Signature.getInstance("SHA256withECDSA")
      signature.initVerify(key)
      signature.update(message.toByteArray(Charsets.UTF_8))
      val signatureBytes = Base64.decode(signatureBase64, Base64.NO_WRAP)

      // A malformed signature encoding makes verify throw rather than return, and the catch below
      // turns that into false.
      signature.verify(signatureBytes)
    } catch (_: Exception) {
      false
    }
  }

  companion object {
    private const val MAX_SIGNATURE_BASE64_LENGTH = 512

    private const val MAX_PUBLIC_KEY_BASE64_LENGTH = 2048

    private const val MAX_CHALLENGE_MESSAGE_BYTES = 16_000
  }
}
