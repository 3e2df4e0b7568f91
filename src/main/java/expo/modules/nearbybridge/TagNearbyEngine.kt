/*
 * A process-wide engine that finds nearby peers, opens routes to them over Nearby Connections or
 * the LAN transport (endpoints prefixed "lan:"), and moves short UTF-8 text packets, with the
 * selected mode deciding which routes are allowed. Callbacks and most public calls post to the
 * main looper, and route bookkeeping (peers, connecting, connected, unverified, authenticated) is
 * kept there. transportEvent updates that bookkeeping before the sink sees an event. start
 * registers radio and network watchers, scans, and begins the retry loop and the wake-lock lease,
 * and stopNow undoes all of it. A connected route stays unverified until verified() is called, and
 * retry drops it after 20 seconds otherwise.
 */
package expo.modules.nearbybridge

import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionType
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import org.json.JSONObject

/**
 * Built only through get(), so one instance holds the application context and its watchers for the
 * whole process.
 */
class TagNearbyEngine private constructor(context: Context) {
  private val context = context.applicationContext
  private val client = Nearby.getConnectionsClient(this.context)
  private val main = Handler(Looper.getMainLooper())
  /**
   * running gates every callback and posted block. epoch rises on each scan and on each stop, so
   * an advertising success from an older scan cannot start discovery. radioStarted records whether
   * Nearby radios were started, so they are only stopped when they were started.
   */
  private var running = false; private var radioStarted = false; private var watchingRadios = false; private var watching = false; private var epoch = 0; private var name = ""
  private var own = ""; private var mode = "auto"; private var lastScan = 0L
  /**
   * tryConnect starts no outbound connection while no sink is set.
   */
  @Volatile var sink: ((String, Map<String, Any?>) -> Unit)? = null
  /**
   * Maps endpoint to the peer's wallet id, and holds an empty string when the id is unknown;
   * connecting and unverified hold elapsedRealtime start times that retry checks against its
   * 20-second limit.
   */
  private val peers = mutableMapOf<String, String>()
  private val connected = mutableSetOf<String>()
  private val connecting = mutableMapOf<String, Long>()
  private val unverified = mutableMapOf<String, Long>()
  private val authenticated = mutableMapOf<String, String>()
  private var lastRadioError = "none"
  /**
   * LAN events are posted to the main looper, so they pass through the same transportEvent
   * bookkeeping as Nearby events.
   */
  private val wifi = TagLanTransport(this.context) { event, data -> main.post { transportEvent(event, data) } }
  /**
   * Because the lock is not reference-counted, each acquire replaces the timeout and a single
   * release frees it.
   */
  private val wake = this.context.getSystemService(PowerManager::class.java)
    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG:nearby-packet")
    .apply { setReferenceCounted(false) }
  /**
   * Each run acquires a 120-second hold and then reposts itself 45 seconds later. This keeps the
   * lock held with margin until stopNow removes the callback or running goes false.
   */
  private val listeningLease = object : Runnable {
    override fun run() {
      if (!running) return
      processingWindow()
      // Re-acquire before the bounded hold can expire.
      main.postDelayed(this, 45_000)
    }
  }

  private val payloads = object : PayloadCallback() {
    override fun onPayloadReceived(endpoint: String, payload: Payload) {
      val bytes = payload.asBytes() ?: return
      // Larger payloads are dropped without an event, which matches the 16,000-byte limit that
      // send enforces.
      if (bytes.size > 16_000) return // Hard transport cap; app-level handshake still decides trust.
      event("onPacket", mapOf("endpoint" to endpoint, "data" to String(bytes, Charsets.UTF_8)))
    }

    override fun onPayloadTransferUpdate(endpoint: String, update: PayloadTransferUpdate) {
      // The error reaches the app first; the route's bookkeeping is cleared by disconnect and by
      // any later lifecycle callback.
      if (update.status == PayloadTransferUpdate.Status.FAILURE) {
        event("onError", mapOf("message" to "Nearby delivery interrupted. Keep the phones nearby to retry."))
        disconnect(endpoint)
      }
    }
  }

  private val lifecycle = object : ConnectionLifecycleCallback() {
    override fun onConnectionInitiated(endpoint: String, info: ConnectionInfo) {
      // Incoming requests are accepted automatically while running in a Nearby-enabled mode, and
      // are otherwise rejected.
      if (!running || !TagTransportPolicy.nearby(mode)) { client.rejectConnection(endpoint); return }
      client.acceptConnection(endpoint, payloads).addOnFailureListener { main.post { connecting.remove(endpoint) } }
    }

    override fun onConnectionResult(endpoint: String, result: ConnectionResolution) {
      // A successful status becomes onConnected, and any other status becomes onDisconnected,
      // which clears the endpoint's connecting and verification state.
      main.post { transportEvent(if (result.status.isSuccess) "onConnected" else "onDisconnected", mapOf("endpoint" to endpoint)) }
    }

    override fun onDisconnected(endpoint: String) {
      main.post { transportEvent("onDisconnected", mapOf("endpoint" to endpoint)) }
    }
  }

  private val discovery = object : EndpointDiscoveryCallback() {
    override fun onEndpointFound(endpoint: String, info: DiscoveredEndpointInfo) {
      main.post {
        if (!running || !TagTransportPolicy.nearby(mode)) return@post
        // The advertised name must be JSON such as {"name":"Ann","id":"tag-…"}; any other name is
        // ignored.
        val json = try { JSONObject(info.endpointName) } catch (e: Exception) { return@post }
        val id = json.optString("id")
        // Ignores our own advertisement and stops admitting new peers once 32 are known.
        if (!id.matches(Regex("tag-[a-f0-9]{64}")) || id == own || peers.size >= 32) return@post
        // Keep exactly one connected non-LAN route per wallet.
        if (authenticated.any { (route, authenticatedId) -> route != endpoint && !route.startsWith("lan:") && authenticatedId == id && route in connected }) return@post
        val name = json.optString("name", "TAG user").take(24)
        transportEvent("onPeer", mapOf("endpoint" to endpoint, "id" to id, "name" to name))
      }
    }

    // Connected routes survive endpoint loss.
    override fun onEndpointLost(endpoint: String) {
      main.post { if (endpoint !in connected) transportEvent("onLost", mapOf("endpoint" to endpoint)) }
    }
  }

  /**
   * Runs every 3 seconds. It expires stale connects and handshakes, retries outbound connects to
   * every known peer, and rescans when idle. For example, an endpoint that entered connecting at
   * t=1,000 ms is dropped on the first tick after t=21,000 ms.
   */
  private val retry = object : Runnable {
    override fun run() {
      if (!running) return
      val now = SystemClock.elapsedRealtime()
      connecting.toMap().forEach { (endpoint, started) -> if (now - started > 20_000) disconnect(endpoint) }
      // Sessions whose handshake did not complete in time are dropped.
      unverified.toMap().forEach { (endpoint, started) -> if (now - started > 20_000) disconnect(endpoint) }
      peers.keys.toList().forEach(::tryConnect)
      // Rediscover periodically while nothing is connecting.
      if (connecting.isEmpty() && now - lastScan > 30_000) scan()
      main.postDelayed(this, 3_000)
    }
  }

  private val networks = this.context.getSystemService(ConnectivityManager::class.java)

  private val radioChanged = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
      // Only Bluetooth state changes and screen-off are handled, and only while running; the wake
      // hold is taken at once, before the posted work.
      if ((intent.action != BluetoothAdapter.ACTION_STATE_CHANGED && intent.action != Intent.ACTION_SCREEN_OFF) || !running) return
      processingWindow()
      main.post {
        if (!running) return@post
        if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
          // A lookup that throws counts as Bluetooth being off.
          val enabled = try { context.getSystemService(BluetoothManager::class.java).adapter?.isEnabled == true } catch (e: Exception) { false }
          if (enabled) {
          if (TagTransportPolicy.nearby(mode)) { Log.i("TAG-NEARBY","Radio enabled; restarting background discovery"); scan() } // Nearby radios were stopped while Bluetooth was off.
          main.removeCallbacks(retry); main.post(retry); return@post
          }
          // With Bluetooth off, Nearby routes cannot last. Radios are stopped, and each non-LAN
          // peer or connection is reported disconnected through transportEvent, which also clears
          // its bookkeeping. LAN routes are left alone.
          if (radioStarted) try { client.stopAdvertising(); client.stopDiscovery(); client.stopAllEndpoints() } catch (e: Exception) {}
          radioStarted = false
          (peers.keys + connected).filter { !it.startsWith("lan:") }.distinct().forEach {
            peers.remove(it); transportEvent("onDisconnected", mapOf("endpoint" to it))
          }
        } else {
          Log.i("TAG-NEARBY","Screen off; background discovery active"); scan()
        }
        main.removeCallbacks(retry); main.post(retry)
      }
    }
  }

  /**
   * Runs at most once per burst of network changes, because networkCallback debounces it.
   */
  private val networkChanged = Runnable {
    // Network changed: drop LAN routes and rescan.
    if (running) {
      // Collected before wifi.stop() so every LAN route can still be reported disconnected.
      val lanRoutes = (peers.keys + connected).filter { it.startsWith("lan:") }.distinct()
      wifi.stop()
      lanRoutes.forEach { endpoint ->
        peers.remove(endpoint)
        transportEvent("onDisconnected", mapOf("endpoint" to endpoint, "transport" to "wifi"))
      }
      scan()
    }
  }

  private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    // Each change cancels the pending run and schedules a new one, so several changes within 1
    // second produce one rescan.
    private fun changed() { main.post { main.removeCallbacks(networkChanged); if (running) main.postDelayed(networkChanged, 1_000) } }
    override fun onAvailable(network: Network) = changed()
    override fun onLost(network: Network) = changed()
  }

  private fun radioError(stage: String, error: Exception) {
    // Produces "stage:code" for ApiException, for example "connect:" followed by its status code,
    // and "stage:ClassName" for any other exception.
    lastRadioError = stage + ":" + ((error as? ApiException)?.statusCode?.toString() ?: error.javaClass.simpleName)
  }

  private fun processingWindow() {
    // The hold lasts 120 seconds while running and 30 seconds otherwise; acquire failures are
    // ignored.
    try { wake.acquire(if (running) 120_000L else 30_000L) } catch (e: Exception) {}
  }

  private fun event(kind: String, data: Map<String, Any?>) {
    // These kinds extend the wake window so the app has CPU time to handle them.
    if (kind in setOf("onPacket", "onConnected", "onPeer", "onDisconnected")) processingWindow()
    sink?.invoke(kind, data)
  }

  /**
   * Events are dropped entirely when not running. onLost also forgets the peer, while
   * onDisconnected keeps it so retry can reconnect.
   */
  private fun transportEvent(kind: String, data: Map<String, Any?>) {
    if (!running) return
    val endpoint = data["endpoint"] as? String
    when (kind) {
      "onPeer" -> endpoint?.also { peers[it] = data["id"] as? String ?: ""; tryConnect(it) }
      "onConnected" -> endpoint?.also {
        connected.add(it)
        connecting.remove(it)
        // Admitted sessions stay unverified until the wallet handshake calls verified().
        unverified[it] = SystemClock.elapsedRealtime()
        Log.i("TAG-NEARBY", "Transport connected in $mode mode")
      }
      "onLost", "onDisconnected" -> endpoint?.also {
        connected.remove(it)
        connecting.remove(it)
        unverified.remove(it)
        authenticated.remove(it)
        if (kind == "onLost") peers.remove(it)
      }
    }
    event(kind, data)
  }

  /**
   * The requirements are checked inside the posted block on the main looper, after start has
   * already returned to its caller.
   */
  fun start(display: String, identity: String, selected: String) {
    main.post {
      require(TagTransportPolicy.valid(selected))
      require(identity.matches(Regex("tag-[a-f0-9]{64}")))
      // Same wallet and mode: only refresh the display name.
      if (running && own == identity && mode == selected) { name = display.take(24); return@post }
      // A new wallet or mode fully restarts the engine: stopNow clears all routes and watchers
      // before the new state is set.
      stopNow(); name = display.take(24); own = identity; mode = selected; running = true
      processingWindow()
      if (!watchingRadios) try {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        // Android 13 and later need an export flag when a receiver is registered at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(radioChanged, filter, Context.RECEIVER_EXPORTED) else context.registerReceiver(radioChanged, filter)
        watchingRadios = true
      } catch (e: Exception) { Log.i("TAG-NEARBY","Radio-state listener unavailable") }
      if (!watching) try { networks.registerDefaultNetworkCallback(networkCallback); watching = true } catch (e: Exception) {}
      scan(); main.post(retry); main.post(listeningLease)
    }
  }

  private fun scan() {
    if (!running) return
    lastScan = SystemClock.elapsedRealtime()
    // Captured so the advertising callback can tell whether a newer scan or a stop happened in the
    // meantime.
    val mine = ++epoch
    // The LAN transport is started on every scan when the mode includes Wi-Fi, and failures are
    // ignored.
    if (TagTransportPolicy.wifi(mode)) try { wifi.start(own, name) } catch (e: Exception) {}
    if (!TagTransportPolicy.nearby(mode)) return
    // Drop idle Nearby peers before discovery is rebuilt.
    peers.keys.filter { !it.startsWith("lan:") && it !in connected && it !in connecting }
      .toList().forEach { transportEvent("onLost", mapOf("endpoint" to it)) }
    // Nearby radios are stopped before advertising starts again.
    if (radioStarted) { client.stopAdvertising(); client.stopDiscovery() }; radioStarted = true
    // The advertised name is cut to 12 characters, and discovery accepts up to 24.
    val advertising = JSONObject().put("name", name.take(12)).put("id", own).toString()
    // Discovery is started only after advertising succeeds and only if the epoch is still current.
    // If either fails, retry's 30-second rescan tries again.
    client.startAdvertising(advertising, "app.pocket.offline.v1", lifecycle,
      AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).setLowPower(false).setConnectionType(ConnectionType.NON_DISRUPTIVE).build())
      .addOnSuccessListener {
        main.post {
          if (!running || epoch != mine) return@post
          client.startDiscovery("app.pocket.offline.v1", discovery,
            DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).setLowPower(false).build())
            .addOnFailureListener { radioError("discovery", it); Log.i("TAG-NEARBY","Discovery will retry") }
        }
      }
      .addOnFailureListener { radioError("advertising", it); Log.i("TAG-NEARBY","Advertising will retry") }
  }

  private fun tryConnect(endpoint: String) {
    val target = peers[endpoint]
    // Deterministic tie-breaker: the smaller stable id initiates.
    val initiatesOutbound = target != null && own < target
    if (running && sink != null && initiatesOutbound && endpoint !in connected && endpoint !in connecting) {
      if (endpoint.startsWith("lan:")) connect(endpoint, {}, {})
      // Connect to only one non-LAN endpoint per wallet.
      else if (!authenticated.any { (route, authenticatedId) -> route != endpoint && !route.startsWith("lan:") && authenticatedId == target && route in connected }) connect(endpoint, {}, {})
    }
  }

  /**
   * For Nearby, done signals that the request was sent; the route only becomes connected on
   * onConnectionResult. For LAN, done signals that wifi.connect returned without throwing.
   */
  fun connect(endpoint: String, done: () -> Unit, failed: (Exception) -> Unit) {
    main.post {
      if (!running) {
        failed(IllegalStateException("Nearby service is not running"))
        return@post
      }
      if (endpoint in connected || endpoint in connecting) { done(); return@post }
      // && binds tighter than ||, so this rejects a LAN route without Wi-Fi mode, and a Nearby
      // route without Nearby mode.
      if (endpoint.startsWith("lan:") && !TagTransportPolicy.wifi(mode) || !endpoint.startsWith("lan:") && !TagTransportPolicy.nearby(mode)) {
        failed(IllegalStateException("Connection route is not selected")); return@post
      }
      // Starts the 20-second clock that retry enforces.
      connecting[endpoint] = SystemClock.elapsedRealtime()
      if (endpoint.startsWith("lan:")) try {
        wifi.connect(endpoint); done()
      } catch (error: Exception) {
        connecting.remove(endpoint); failed(error)
      } else client.requestConnection(JSONObject().put("name", name.take(12)).put("id", own).toString(), endpoint, lifecycle, ConnectionOptions.Builder().setConnectionType(ConnectionType.NON_DISRUPTIVE).build())
        .addOnSuccessListener { done() }
        .addOnFailureListener { error -> main.post {
          radioError("connect", error); connecting.remove(endpoint)
          // The endpoint is gone; report it lost.
          if ((error as? ApiException)?.statusCode == ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN && endpoint !in connected) transportEvent("onLost", mapOf("endpoint" to endpoint))
          failed(error)
        } }
    }
  }

  /**
   * Runs on the caller's thread and reads the route sets directly, without posting to the main
   * looper.
   */
  fun accept(endpoint: String, done: () -> Unit, failed: (Exception) -> Unit) {
    if (endpoint in connected || endpoint in connecting) { done(); return } // Already connected or connecting.
    client.acceptConnection(endpoint, payloads).addOnSuccessListener { done() }.addOnFailureListener { failed(it) }
  }

  /**
   * A null identity only clears the handshake timer. A given identity is bound to the route and
   * also replaces the peer id.
   */
  fun verified(endpoint: String, identity: String? = null) {
    main.post {
      identity?.also {
        // A malformed id, or our own, rejects the route.
        if (!it.matches(Regex("tag-[a-f0-9]{64}")) || it == own) { disconnect(endpoint); return@post }
        // A wallet that is already verified on another connected non-LAN route keeps that route,
        // and this one is closed.
        if (authenticated.any { (route, authenticatedId) -> route != endpoint && !route.startsWith("lan:") && authenticatedId == it && route in connected }) {
          disconnect(endpoint); return@post
        }
        authenticated[endpoint] = it; peers[endpoint] = it
      }
      unverified.remove(endpoint)
      Log.i("TAG-NEARBY", "Wallet handshake verified in $mode mode; deviceLocked=${context.getSystemService(KeyguardManager::class.java).isDeviceLocked}") // Redacted: no wallet/device identifier.
    }
  }

  /**
   * Bookkeeping is cleared here at once, so retry and tryConnect treat the endpoint as free even
   * before the transport confirms.
   */
  fun disconnect(endpoint: String) {
    main.post {
      connecting.remove(endpoint)
      connected.remove(endpoint)
      unverified.remove(endpoint)
      authenticated.remove(endpoint)
      if (endpoint.startsWith("lan:")) wifi.disconnect(endpoint) else client.disconnectFromEndpoint(endpoint)
    }
  }

  // Rejects a pending connection request without touching live routes.
  fun reject(endpoint: String) { client.rejectConnection(endpoint) }

  /**
   * The limit counts UTF-8 bytes, not characters. For example, 6,000 three-byte characters make
   * 18,000 bytes and are refused.
   */
  fun send(endpoint: String, data: String, done: () -> Unit, failed: (Exception) -> Unit) {
    val bytes = data.toByteArray(Charsets.UTF_8)
    if (bytes.size > 16_000) { failed(IllegalArgumentException("Message too large")); return }
    if (endpoint.startsWith("lan:")) wifi.send(endpoint, data, done, failed)
    else client.sendPayload(endpoint, Payload.fromBytes(bytes)).addOnSuccessListener { done() }.addOnFailureListener { failed(it) }
  }

  fun stop() {
    // Teardown is posted to the main looper, so it runs in order after any start or connect posted
    // earlier.
    main.post { stopNow() }
  }

  // State probe; it exposes no peer, wallet, or route identifier.
  fun diagnostic() = "running=$running mode=$mode peers=${peers.size} connected=${connected.size} connecting=${connecting.size} unverified=${unverified.size} radioStarted=$radioStarted watchingRadios=$watchingRadios cpuLeaseHeld=${wake.isHeld} lastScanElapsedMs=$lastScan lastRadioError=$lastRadioError"

  private fun stopNow() {
    // Raising epoch invalidates an advertising success that is still pending.
    running = false; epoch++; main.removeCallbacks(listeningLease); main.removeCallbacks(retry)
    main.removeCallbacks(networkChanged); wifi.stop()
    if (radioStarted) { client.stopAdvertising(); client.stopDiscovery(); client.stopAllEndpoints() }; radioStarted = false
    peers.clear(); connecting.clear(); connected.clear(); unverified.clear(); authenticated.clear()
    // Failures to unregister are ignored and the flags are reset anyway, so the next start
    // registers again.
    if (watching) try { networks.unregisterNetworkCallback(networkCallback) } catch (e: Exception) {}; watching = false
    if (watchingRadios) try { context.unregisterReceiver(radioChanged) } catch (e: Exception) {}; watchingRadios = false
    if (wake.isHeld) wake.release()
  }

  companion object {
    @Volatile private var instance: TagNearbyEngine? = null
    /**
     * Double-checked locking on the volatile field creates at most one engine, even when get is
     * called from several threads.
     */
    fun get(context: Context) = instance ?: synchronized(this) { instance ?: TagNearbyEngine(context.applicationContext).also { instance = it } }
  }
}
