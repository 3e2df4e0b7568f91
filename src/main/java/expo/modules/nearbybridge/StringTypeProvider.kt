/*
 * Singleton function object that supplies the reflective KType for String.
 */
package expo.modules.nearbybridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
