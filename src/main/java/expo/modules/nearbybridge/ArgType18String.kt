/*
 * Returns the reflected KType for String each time it is invoked.
 */
package expo.modules.nearbybridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ArgType18String : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
