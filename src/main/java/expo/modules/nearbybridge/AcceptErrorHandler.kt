/*
 * Rejects its promise with code ACCEPT, carrying the exception's message and cause.
 */
package expo.modules.nearbybridge

import expo.modules.kotlin.Promise

class AcceptErrorHandler(
  private val promise: Promise
) : (Exception) -> Unit {
  override fun invoke(error: Exception) {
    promise.reject("ACCEPT", error.message, error)
  }
}
