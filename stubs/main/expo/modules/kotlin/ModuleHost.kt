// Stand-in for the app's module runtime (Expo modules), host side: loads the modules that
// expo-module.config.json names, calls their functions by name with JSON arguments converted to
// the declared parameter types, delivers their events and forwards lifecycle and activity results.
// Functions run on the caller's thread; a module's own posts and threads settle later.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ModuleHost(context: Context, activity: Activity?) {
  val appContext = AppContext(context, activity)
  private val definitions = mutableListOf<ModuleDefinitionData>()
  @Volatile var onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  /** A call's outcome, settled once: a value, or a rejection code and message. */
  class Call : Promise {
    @Volatile var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    @Synchronized override fun resolve(value: Any?) { if (!settled) { this.value = value; settled = true } }
    @Synchronized override fun reject(code: String, message: String?, cause: Throwable?) {
      if (!settled) { this.code = code; this.message = message; settled = true }
    }
    override fun toString() = when {
      !settled -> "pending"
      code != null -> "rejected $code: $message"
      else -> "resolved ${JSONObject.wrap(value) ?: "null"}"
    }
  }

  fun load(config: File): List<Module> {
    val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    return (0 until names.length()).map { index ->
      (Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module).also { module ->
        module.appContext = appContext
        module.eventListener = { name, body -> onEvent(name, body) }
        definitions += module.definition()
      }
    }
  }

  fun call(name: String, args: JSONArray = JSONArray()): Call {
    val entry = definitions.firstNotNullOfOrNull { it.functions[name] } ?: throw IllegalArgumentException("No function $name")
    val call = Call()
    val given = entry.types.size - if (entry.settlesByHand) 1 else 0
    try {
      require(args.length() == given) { "$name takes $given arguments" }
      val values = Array(entry.types.size) { index -> if (index == given) call else convert(args.opt(index), entry.types[index]) }
      val result = entry.body(values)
      if (!entry.settlesByHand) call.resolve(if (result == Unit) null else result)
    } catch (error: Exception) {
      // Every failure rejects with the one code ERR_FUNCTION, including a wrong argument count or
      // a failed cast in convert; Expo instead rejects a CodedException with that exception's own
      // code.
      call.reject("ERR_FUNCTION", error.message ?: error.javaClass.simpleName, error)
    }
    return call
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when (type) {
    String::class.java -> value as String
    Int::class.javaObjectType, Int::class.javaPrimitiveType -> (value as Number).toInt()
    Long::class.javaObjectType, Long::class.javaPrimitiveType -> (value as Number).toLong()
    Double::class.javaObjectType, Double::class.javaPrimitiveType -> (value as Number).toDouble()
    Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType -> value as Boolean
    else -> if (value == JSONObject.NULL) null else value
  }

  private fun hooks(kind: String) = definitions.forEach { definition -> definition.hooks[kind]?.forEach { it() } }
  fun enterForeground() = hooks("foreground")
  fun enterBackground() = hooks("background")
  fun activityDestroys() = hooks("activityDestroys")
  fun destroy() = hooks("destroy")
  fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) = definitions.forEach { definition ->
    definition.activityResults.forEach { it(requireNotNull(appContext.currentActivity), OnActivityResultPayload(requestCode, resultCode, data)) }
  }
}
