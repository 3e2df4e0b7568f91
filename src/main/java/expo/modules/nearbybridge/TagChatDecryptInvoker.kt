/*
 * Forwards the first two arguments, cast to String, to TagChatCrypto.decrypt.
 */
package expo.modules.nearbybridge

internal class TagChatDecryptInvoker : (Array<Any?>) -> Any? {
  override fun invoke(arguments: Array<Any?>): Any? = TagChatCrypto.decrypt(
    arguments[0] as String,
    arguments[1] as String
  )
}
