/*
 * Serves the published request to a reader over host card emulation. SELECT returns the request's
 * length, then READ BINARY commands fetch it in slices.
 */
package expo.modules.nearbybridge

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

// Answers the reading phone with the published wallet request (host card emulation).
class TagNfcService : HostApduService() {
  override fun processCommandApdu(command: ByteArray, extras: Bundle?): ByteArray {
    val request = TagNfcRequest.current() ?: return NOT_FOUND
    // The length goes out as two big-endian bytes, so a 300-byte request answers 01 2C 90 00.
    if (command.contentEquals(TagNfcProtocol.select)) return byteArrayOf((request.size shr 8).toByte(), request.size.toByte()) + TagNfcProtocol.ok
    if (command.size != 5 || command[0] != 0.toByte() || command[1] != 0xB0.toByte()) return UNSUPPORTED
    val offset = ((command[2].toInt() and 0xff) shl 8) or (command[3].toInt() and 0xff)
    val length = command[4].toInt() and 0xff
    // An offset of 250 with length 100 on a 300-byte request runs past the end and is refused, as
    // is a length of zero.
    if (length == 0 || offset + length > request.size) return WRONG_PARAMETERS
    return request.copyOfRange(offset, offset + length) + TagNfcProtocol.ok
  }

  override fun onDeactivated(reason: Int) = Unit

  private companion object {
    val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
    val WRONG_PARAMETERS = byteArrayOf(0x6B, 0)
    val UNSUPPORTED = byteArrayOf(0x6D, 0)
  }
}
