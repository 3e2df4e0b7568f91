/*
 * Object implementing Function0 whose invoke returns typeOf String, the non-nullable String KType,
 * holding no state.
 */
package expo.modules.nearbybridge

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NearbyBridgeModuleDefinitionLambda97InlinedAsyncFunctionWithPromise22 : Function0<KType> {
  @OptIn(ExperimentalStdlibApi::class)
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
