/*
 * Singleton no-argument function that returns the reflection type of non-nullable expo Promise,
 * obtained through typeOf.
 */
package expo.modules.nearbybridge

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NearbyBridgeModuleDefinitionLambda97InlinedAsyncFunction33 : Function0<KType> {
  @OptIn(ExperimentalStdlibApi::class)
  override fun invoke(): KType {
    return typeOf<Promise>()
  }
}
