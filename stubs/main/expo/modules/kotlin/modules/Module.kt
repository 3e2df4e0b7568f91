// Stand-in for the app's module runtime (Expo modules): the base class of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  internal var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

  fun sendEvent(name: String, body: Map<String, Any?>? = null) { eventListener?.invoke(name, body) }

  abstract fun definition(): ModuleDefinitionData

  // Functions with parameters are member extensions, so that a lambda without parameters resolves
  // to the builder's own overload and one with parameters to these.
  inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0) -> R) =
    add(name, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0) -> R) =
    add(name, listOf(P0::class.java)) { body(it[0] as P0) }
  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
    add(name, listOf(P0::class.java, P1::class.java, P2::class.java)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  inline fun <reified P0, reified P1, reified P2, reified P3, R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1, P2, P3) -> R) =
    add(name, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
}
