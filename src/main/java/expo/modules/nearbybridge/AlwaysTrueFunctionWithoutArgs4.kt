/*
 * A stateless function object with no arguments that always yields true.
 */
package expo.modules.nearbybridge

class AlwaysTrueFunctionWithoutArgs4 : () -> Boolean {
  override fun invoke() : Boolean {
    return true
  }
}
