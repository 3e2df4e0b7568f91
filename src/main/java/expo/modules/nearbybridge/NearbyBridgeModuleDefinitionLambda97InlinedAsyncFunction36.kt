/*
 * Stateless object whose invoke yields the KType of non-nullable expo Promise, produced by the
 * typeOf call.
 */
package expo.modules.nearbybridge

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NearbyBridgeModuleDefinitionLambda97InlinedAsyncFunction36 : Function0<KType> {
  @OptIn(ExperimentalStdlibApi::class)
  override fun invoke(): KType {
    return typeOf<Promise>()
  }
}
