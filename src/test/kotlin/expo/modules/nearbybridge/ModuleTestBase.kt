/*
 * Gives each test a fresh application, activity and ModuleHost, with the module loaded from
 * expo-module.config.json and every event recorded in order. Calls go through call, which idles
 * the main looper afterwards. settle polls for results that finish on other threads, and the After
 * step destroys the host.
 */
package expo.modules.nearbybridge

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidkeystore.AndroidKeyStoreStandIn
import expo.modules.kotlin.ModuleHost
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Loads the module through the host stand-in, as the app does, on a phone with the keystore stand-in.
@RunWith(RobolectricTestRunner::class)
abstract class ModuleTestBase {
  lateinit var app: Application
  lateinit var activity: Activity
  lateinit var host: ModuleHost
  lateinit var module: NearbyBridgeModule
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

  @Before fun loadModule() {
    AndroidKeyStoreStandIn.install()
    // Sets TagNearbyEngine's static instance field back to null through reflection, so each test
    // gets a new engine.
    TagNearbyEngine::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    app = RuntimeEnvironment.getApplication()
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host = ModuleHost(app, activity)
    // The config must load exactly one module, and that module must be a NearbyBridgeModule.
    module = host.load(File("expo-module.config.json")).single() as NearbyBridgeModule
    host.onEvent = { name, body -> events += name to body }
  }

  @After fun destroyModule() { host.destroy(); idle() }

  /**
   * The arguments are wrapped in a JSONArray, so the host receives them as JSON values.
   */
  fun call(name: String, vararg args: Any?): ModuleHost.Call = host.call(name, JSONArray(args.toList())).also { idle() }
  fun idle() = shadowOf(Looper.getMainLooper()).idle()
  // Waits for work that a module hands to a worker thread.
  fun settle(call: ModuleHost.Call): ModuleHost.Call {
    // Polls up to 500 times, 10 ms apart, for about five seconds, then fails with the call's text.
    repeat(500) { if (call.settled) return call; idle(); Thread.sleep(10) }
    error("$call")
  }
  /**
   * Returns the bodies of events with that name in arrival order, with a null body given as an
   * empty map.
   */
  fun events(name: String) = events.filter { it.first == name }.map { it.second.orEmpty() }
  fun walletKey(): Map<String, Any> = TagIdentityKeyFunction()()
}
