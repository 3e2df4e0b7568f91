/*
 * Rejects the held promise with code SEND, passing the exception's message and the exception as
 * cause.
 */
package expo.modules.nearbybridge

import expo.modules.kotlin.Promise

internal class SendFailureHandler(
  private val promise: Promise
) : (Exception) -> Unit {
  override fun invoke(exception: Exception) {
    promise.reject("SEND", exception.message, exception)
  }
}
