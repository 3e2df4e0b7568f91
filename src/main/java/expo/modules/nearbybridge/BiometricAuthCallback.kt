/*
 * Passes a biometric prompt's outcome to a promise: success resolves true, and an error rejects
 * with code AUTHENTICATION and the system's message.
 */
package expo.modules.nearbybridge

import android.hardware.biometrics.BiometricPrompt

import expo.modules.kotlin.Promise

internal class BiometricAuthCallback(
  private val promise: Promise
) : BiometricPrompt.AuthenticationCallback() {
  override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
    promise.resolve(true)
  }

  override fun onAuthenticationError(errorCode: Int, message: CharSequence) {
    promise.reject("AUTHENTICATION", message.toString(), null)
  }
}
