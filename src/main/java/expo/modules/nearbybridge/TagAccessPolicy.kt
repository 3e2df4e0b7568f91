package expo.modules.nearbybridge

internal object TagAccessPolicy {
  // True only when check verifies the payload's UTF-8 bytes and the signature against the owner's
  // key, given as an uncompressed P-256 point (65 bytes, leading 04) and handed on as hex.
  fun groupVerified(payload: String, signature: ByteArray, point: ByteArray, check: (ByteArray, ByteArray, String) -> Boolean): Boolean {
    if (payload.isEmpty() || signature.isEmpty() || point.size != 65 || point[0] != 4.toByte()) return false
    return try { check(payload.toByteArray(), signature, point.joinToString("", transform = HexByteFormatter)) } catch (_: Exception) { false }
  }
}
