// The host's part, as the app plays it, run under Robolectric: a phone with the keystore stand-in
// and the wallet key, the module loaded through the module-runtime stand-in, then one call a line
// from the file that -Dcalls names ("name [JSON arguments]"). It prints each call's result and each
// event, after starting the services the module asked for and letting the main looper run.
package example

import android.app.Activity
import android.app.Service
import android.os.Looper
import android.widget.FrameLayout
import androidkeystore.AndroidKeyStoreStandIn
import expo.modules.kotlin.ModuleHost
import expo.modules.nearbybridge.TagIdentityKeyFunction
import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test fun run() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get().apply { setContentView(FrameLayout(this)) }
    AndroidKeyStoreStandIn.install()
    println("wallet key: ${TagIdentityKeyFunction()()}")
    val host = ModuleHost(app, activity)
    host.load(File("expo-module.config.json"))
    host.onEvent = { name, body -> println("event $name ${body.orEmpty()}") }
    for (line in File(System.getProperty("calls")).readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
      val name = line.substringBefore(' ')
      val call = host.call(name, JSONArray(line.substringAfter(' ', "[]")))
      while (true) {
        val intent = shadowOf(app).nextStartedService ?: break
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
      }
      repeat(100) { if (!call.settled) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
      shadowOf(Looper.getMainLooper()).idle()
      println("$line -> $call")
    }
    host.destroy()
    shadowOf(Looper.getMainLooper()).idle()
  }
}
