/*
 * A zero-argument function object whose invoke always returns true.
 */
package expo.modules.nearbybridge

class AlwaysTrueAsyncFunction : () -> Boolean {
  override fun invoke() : Boolean {
    return true
  }
}
