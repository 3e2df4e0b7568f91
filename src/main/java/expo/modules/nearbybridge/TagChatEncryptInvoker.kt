/*
 * Casts the first three arguments to String and returns TagChatCrypto.encrypt's result for them.
 */
package expo.modules.nearbybridge

internal class TagChatEncryptInvoker : (Array<Any?>) -> Any? {
  override fun invoke(arguments: Array<Any?>): Any? = TagChatCrypto.encrypt(
    arguments[0] as String,
    arguments[1] as String,
    arguments[2] as String
  )
}
