/*
 * Reads a request from another phone that acts as an ISO-DEP card. It selects the service, takes
 * the request length from the first two reply bytes, reads the body in chunks of at most 220
 * bytes, and sends it as UTF-8 text through onNfcRequest. Errors go to onNfcError. Events are sent
 * only while the generation still matches, and the reading flag is released in every case.
 */
package expo.modules.nearbybridge

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import java.io.ByteArrayOutputStream

class TagNfcReaderCallback(
  private val module: NearbyBridgeModule,
  private val generation: Int
) : NfcAdapter.ReaderCallback {
  override fun onTagDiscovered(tag: Tag?) {
    // The atomic flag lets one tag exchange run at a time, so a discovery that overlaps a running
    // exchange is ignored.
    if (!module.nfcReading.compareAndSet(false, true)) return
    val isoDep = IsoDep.get(tag)
    try {
      requireNotNull(isoDep) { "Open Receive on the other phone" }
      isoDep.timeout = 3_000
      isoDep.connect()
      val selected = isoDep.transceive(TagNfcProtocol.select)
      // The select reply must be exactly two length bytes followed by the two-byte status.
      require(selected.size == 4 && TagNfcProtocol.successful(selected)) {
        "No active TAG request on this phone"
      }
      // The length is big-endian: bytes 0x01 0x2C give 300.
      val length = ((selected[0].toInt() and 0xff) shl 8) or
        (selected[1].toInt() and 0xff)
      require(length in 1..1_000) { "Invalid TAG request size" }
      val answer = ByteArrayOutputStream()
      // Read the request in chunks; each reply carries a two-byte status trailer
      while (answer.size() < length) {
        // For a length of 300 the loop reads 220 bytes at offset 0, then 80 bytes at offset 220.
        val chunk = minOf(220, length - answer.size())
        val data = isoDep.transceive(TagNfcProtocol.read(answer.size(), chunk))
        // A short or failed reply ends the exchange, so the body is never padded or truncated
        // silently.
        require(TagNfcProtocol.successful(data) && data.size == chunk + 2) {
          "NFC interrupted. Hold phones together and retry"
        }
        answer.write(data, 0, chunk)
      }
      // Results from a replaced reader session are dropped
      if (generation != module.nfcGeneration) return
      module.sendEvent("onNfcRequest", mapOf(
        "data" to String(answer.toByteArray(), Charsets.UTF_8)
      ))
    } catch (error: Exception) {
      if (generation == module.nfcGeneration) module.sendEvent(
        "onNfcError",
        mapOf("message" to (error.message ?: "NFC request could not be read"))
      )
    } finally {
      try {
        // Close errors are swallowed so that the reading flag below is still reset.
        isoDep?.close()
      } catch (_: Exception) {
      }
      module.nfcReading.set(false)
    }
  }
}
