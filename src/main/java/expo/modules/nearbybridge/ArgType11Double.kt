/*
 * Supplies the reflected Kotlin type Double as a KType when invoked.
 */
package expo.modules.nearbybridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ArgType11Double : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
