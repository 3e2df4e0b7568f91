/*
 * Rejects its promise with code CONNECT, carrying the exception's message and the exception
 * itself.
 */
package expo.modules.nearbybridge

import expo.modules.kotlin.Promise

class ConnectErrorHandler(
  private val promise: Promise
) : (Exception) -> Unit {
  override fun invoke(error: Exception) {
    promise.reject("CONNECT", error.message, error)
  }
}
