/*
 * Makes this phone answer NFC reads. It stops any earlier NFC session, publishes the request bytes
 * through TagNfcRequest, and asks CardEmulation to prefer TagNfcService while the activity is in
 * the foreground. A false return or any exception clears the published request and rejects with
 * NFC_RECEIVE, and success resolves true.
 */
package expo.modules.nearbybridge

import android.app.Activity
import android.content.ComponentName
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import expo.modules.kotlin.Promise

class TagNfcReceiveRunnable(
  private val module: NearbyBridgeModule,
  private val bytes: ByteArray,
  private val adapter: NfcAdapter,
  private val activity: Activity,
  private val promise: Promise
) : Runnable {
  override fun run() {
    try {
      module.stopNfc()
      TagNfcRequest.publish(bytes)
      val ok = CardEmulation.getInstance(adapter)
        .setPreferredService(activity, ComponentName(activity, TagNfcService::class.java))
      if (!ok) error("Could not activate TAG NFC receiving")
      promise.resolve(true)
    } catch (error: Exception) {
      TagNfcRequest.clear()
      promise.reject("NFC_RECEIVE", error.message, error)
    }
  }
}
