package expo.modules.nearbybridge

class TagChatIdentityFunction : () -> String {
  override fun invoke() : String {
    // Delegates entirely: the chat key's uncompressed point as TagChatCrypto.identity gives it.
    return TagChatCrypto.identity()
  }
}
