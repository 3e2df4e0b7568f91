/*
 * Supplies the reflected KType of the Expo Promise class when invoked.
 */
package expo.modules.nearbybridge

import expo.modules.kotlin.Promise

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ArgType2Promise : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
