package expo.modules.nearbybridge

// The one wallet request this phone offers over NFC; TagNfcService reads it for the reader.
object TagNfcRequest {
  @Volatile private var request: ByteArray? = null

  fun publish(bytes: ByteArray) { request = bytes.copyOf() }
  fun clear() { request = null }
  fun current(): ByteArray? = request
}
