package expo.modules.nearbybridge

internal object HexByteFormatter : (Byte) -> CharSequence {
  /**
   * Masking with 0xff stops sign extension: byte -1 gives "ff", not "ffffffff".
   */
  override fun invoke(value: Byte): CharSequence =
    "%02x".format(value.toInt() and 0xff)
}
