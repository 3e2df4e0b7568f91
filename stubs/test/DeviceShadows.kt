// Stand-ins for the phone's user and hardware in tests, as Robolectric shadows:
// - ShadowApprovingPrompt: the biometric prompt. Robolectric's own answers an approval without the
//   CryptoObject, which a phone hands back unlocked; this one keeps it, and approves, fails or
//   cancels the open prompt.
// - ShadowTappedIsoDep: the other phone across an NFC tap. Each command the reader sends is
//   answered by the given card (TagNfcService on the receiving phone).
// - ShadowPlaybackParamsMediaPlayer: the phone's media player. Robolectric's leaves the playback
//   params native, so they read as null; this one keeps those last set (speed 1 before any).
package devicestandins

import android.hardware.biometrics.BiometricPrompt
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.nfc.tech.IsoDep
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowMediaPlayer

@Implements(BiometricPrompt::class)
class ShadowApprovingPrompt {
  @RealObject lateinit var prompt: BiometricPrompt

  @Implementation
  fun authenticate(crypto: BiometricPrompt.CryptoObject?, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
    open = Triple(crypto, executor, callback)
    shown = prompt
  }

  @Implementation
  fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) = authenticate(null, cancel, executor, callback)

  companion object {
    private var open: Triple<BiometricPrompt.CryptoObject?, Executor, BiometricPrompt.AuthenticationCallback>? = null
    val isOpen get() = open != null
    // The last prompt shown, for its title, subtitle and description.
    var shown: BiometricPrompt? = null

    private fun answer(keep: Boolean, block: (BiometricPrompt.CryptoObject?, BiometricPrompt.AuthenticationCallback) -> Unit) {
      val (crypto, executor, callback) = checkNotNull(open) { "No prompt is open" }
      if (!keep) open = null
      executor.execute { block(crypto, callback) }
    }
    fun approve() = answer(false) { crypto, callback -> callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)) }
    fun failOnce() = answer(true) { _, callback -> callback.onAuthenticationFailed() }
    fun cancel() = answer(false) { _, callback -> callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled") }
  }
}

@Implements(IsoDep::class)
class ShadowTappedIsoDep : ShadowIsoDep() {
  @Implementation
  override fun transceive(data: ByteArray): ByteArray = card(data)

  companion object {
    var card: (ByteArray) -> ByteArray = { byteArrayOf(0x6A, 0x82.toByte()) }
  }
}

@Implements(MediaPlayer::class)
class ShadowPlaybackParamsMediaPlayer : ShadowMediaPlayer() {
  private var params = PlaybackParams().setSpeed(1f)

  @Implementation
  fun setPlaybackParams(params: PlaybackParams) { this.params = params }

  @Implementation
  fun getPlaybackParams(): PlaybackParams = params
}
