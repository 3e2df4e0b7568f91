/*
 * When run, checks that strong biometrics or a device credential can authenticate, and rejects the
 * promise with LOCK_REQUIRED if not. Otherwise it shows a system prompt whose result reaches the
 * promise through BiometricAuthCallback.
 */
package expo.modules.nearbybridge

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal

import expo.modules.kotlin.Promise

internal class BiometricPromptRunnable(
  private val activity: Activity,
  private val promise: Promise
) : Runnable {
  override fun run() {
    val manager = activity.getSystemService(BiometricManager::class.java)
    // A null manager also compares unequal to BIOMETRIC_SUCCESS, so it takes the reject path too.
    if (manager?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL) != BiometricManager.BIOMETRIC_SUCCESS) {
      promise.reject("LOCK_REQUIRED", "Set up your phone PIN or biometrics first", null)
      return
    }

    BiometricPrompt.Builder(activity)
      .setTitle("Unlock TAG")
      .setSubtitle("Use your phone PIN or biometrics")
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
      .build()
      .authenticate(CancellationSignal(), activity.mainExecutor, BiometricAuthCallback(promise))
  }
}
