/*
 * Turns on NFC reader mode for NFC-A tags, skipping the NDEF check, and resolves true once
 * enabled. Any earlier NFC session is stopped first, and failures reject with NFC_READ.
 */
package expo.modules.nearbybridge

import android.app.Activity
import android.nfc.NfcAdapter
import expo.modules.kotlin.Promise

class NfcReaderRunnable(
  private val module: NearbyBridgeModule,
  private val adapter: NfcAdapter,
  private val activity: Activity,
  private val promise: Promise
) : Runnable {
  override fun run() {
    try {
      module.stopNfc()
      // The generation is read after stopNfc, so the new callback carries the current value and
      // its results are kept.
      val generation = module.nfcGeneration
      adapter.enableReaderMode(
        activity,
        TagNfcReaderCallback(module, generation),
        NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
        null
      )
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("NFC_READ", error.message, error)
    }
  }
}
