/*
 * Zero-argument function object whose invoke returns the constant true.
 */
package expo.modules.nearbybridge

class AlwaysTrueFunctionWithoutArgs3 : () -> Boolean {
  override fun invoke() : Boolean {
    return true
  }
}
