/*
 * Zero-argument function object; each invoke call simply returns true.
 */
package expo.modules.nearbybridge

class AlwaysTrueFunctionWithoutArgs1 : () -> Boolean {
  override fun invoke() : Boolean {
    return true
  }
}
