/*
 * Singleton no-argument function returning the non-nullable String reflection type that typeOf
 * produces.
 */
package expo.modules.nearbybridge

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NearbyBridgeModuleDefinitionLambda97InlinedAsyncFunction41 : Function0<KType> {
  @OptIn(ExperimentalStdlibApi::class)
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
