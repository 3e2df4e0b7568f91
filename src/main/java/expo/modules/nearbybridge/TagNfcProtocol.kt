package expo.modules.nearbybridge

// APDUs between the reading phone and TagNfcService on the receiving phone.
object TagNfcProtocol {
  // The application id in res/xml/tag_nfc_service.xml.
  val aid = byteArrayOf(0xF0.toByte(), 0x54, 0x41, 0x47, 0x4E, 0x46, 0x52)
  // SELECT by application id; the reply is the request's two-byte length and 90 00.
  val select = byteArrayOf(0, 0xA4.toByte(), 4, 0, aid.size.toByte()) + aid + byteArrayOf(0)
  val ok = byteArrayOf(0x90.toByte(), 0)

  // READ BINARY of length bytes from offset; the reply is those bytes and 90 00.
  fun read(offset: Int, length: Int) = byteArrayOf(0, 0xB0.toByte(), (offset shr 8).toByte(), offset.toByte(), length.toByte())

  fun successful(reply: ByteArray) = reply.size >= 2 && reply[reply.size - 2] == ok[0] && reply[reply.size - 1] == ok[1]
}
