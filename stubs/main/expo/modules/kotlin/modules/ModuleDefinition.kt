// Stand-in for the app's module runtime (Expo modules): the definition DSL a module declares its
// name, events, functions and lifecycle hooks with. The host in ModuleHost.kt calls them.
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** A function as the host calls it: its parameter classes, and a body that takes them in order. */
class FunctionEntry(val types: List<Class<*>>, val body: (Array<Any?>) -> Any?) {
  val settlesByHand get() = types.lastOrNull() == Promise::class.java
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionEntry>,
  val hooks: Map<String, List<() -> Unit>>,
  val activityResults: List<(Activity, OnActivityResultPayload) -> Unit>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  @PublishedApi internal val functions = mutableMapOf<String, FunctionEntry>()
  private val hooks = mutableMapOf<String, MutableList<() -> Unit>>()
  private val activityResults = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }

  @PublishedApi internal fun add(name: String, types: List<Class<*>>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionEntry(types, body)
  }

  fun <R> Function(name: String, body: () -> R) = add(name, emptyList()) { body() }
  fun <R> AsyncFunction(name: String, body: () -> R) = add(name, emptyList()) { body() }
  private fun hook(kind: String, body: () -> Unit) { hooks.getOrPut(kind) { mutableListOf() } += body }
  fun OnActivityEntersForeground(body: () -> Unit) = hook("foreground", body)
  fun OnActivityEntersBackground(body: () -> Unit) = hook("background", body)
  fun OnActivityDestroys(body: () -> Unit) = hook("activityDestroys", body)
  fun OnDestroy(body: () -> Unit) = hook("destroy", body)
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { activityResults += body }

  fun build() = ModuleDefinitionData(name, events.toList(), functions.toMap(), hooks.toMap(), activityResults.toList())
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData = ModuleDefinitionBuilder().apply(block).build()
