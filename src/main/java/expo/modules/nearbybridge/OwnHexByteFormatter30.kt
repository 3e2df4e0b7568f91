/*
 * Formats one byte as two lowercase hex digits; the byte 0 becomes 00.
 */
package expo.modules.nearbybridge

object OwnHexByteFormatter30 : (Byte) -> CharSequence {
  override fun invoke(byte: Byte): CharSequence = "%02x".format(byte.toInt() and 0xff)
}
