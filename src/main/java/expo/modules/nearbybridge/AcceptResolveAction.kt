/*
 * Resolves its promise with null when invoked, signalling success without a value.
 */
package expo.modules.nearbybridge

import expo.modules.kotlin.Promise

class AcceptResolveAction(
  private val promise: Promise
) : () -> Unit {
  override fun invoke() {
    promise.resolve(null)
  }
}
