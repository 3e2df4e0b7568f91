/*
 * Settles a biometric-gated signing request: after a successful prompt it signs the payload's
 * UTF-8 bytes with the signature bound to the prompt's crypto object and resolves with the Base64
 * result. An authentication error rejects with SIGN_CANCELLED. Both outcomes first clear the
 * module's signing flag.
 */
package expo.modules.nearbybridge

import android.hardware.biometrics.BiometricPrompt
import android.util.Base64
import expo.modules.kotlin.Promise

class AuthorizeSignatureCallback(
  private val module: NearbyBridgeModule,
  private val payload: String,
  private val promise: Promise
) : BiometricPrompt.AuthenticationCallback() {
  override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
    module.signing = false
    try {
      // Without a bound crypto object, error() throws, and the catch below turns that into a
      // SIGN_FAILED rejection.
      val signature = result.cryptoObject?.signature ?: error("Signing operation unavailable")
      signature.update(payload.toByteArray())
      // NO_WRAP keeps the Base64 string on one line with no trailing newline.
      promise.resolve(Base64.encodeToString(signature.sign(), Base64.NO_WRAP))
    } catch (error: Exception) {
      promise.reject("SIGN_FAILED", error.message, error)
    }
  }

  override fun onAuthenticationError(code: Int, message: CharSequence) {
    module.signing = false
    promise.reject("SIGN_CANCELLED", message.toString(), null)
  }
}
