/*
 * Lets wallets on the same local network find each other through DNS-SD and exchange length-framed
 * text over TCP. start opens a server socket, advertises it with the wallet in a service
 * attribute, and discovers and resolves other wallets into peers. connect dials a resolved peer,
 * and attach runs the handshake and read loop for both inbound and outbound sockets. The
 * generation counter is raised by stop; listeners, resolves and read loops capture it as epoch and
 * quit once it differs. Every emit call is posted to the main looper through event.
 */
package expo.modules.nearbybridge

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

internal class TagLanTransport(context: Context, private val emit: (String, Map<String, Any?>) -> Unit) {
  /**
   * A resolved advertisement. The wallet and name come from its attributes, with the name cut to
   * 24 characters.
   */
  private data class Peer(val info: NsdServiceInfo, val wallet: String, val name: String)
  /**
   * Keeps the socket's output stream so send can write frames without wrapping the socket again.
   */
  private data class Channel(val socket: Socket, val output: DataOutputStream)

  private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
  private val main = Handler(Looper.getMainLooper())
  private val pool = Executors.newFixedThreadPool(12)
  /**
   * Counts open sockets, inbound and outbound. Each increment is undone on rejection, on a failed
   * connect, or in attach's finally.
   */
  private val slots = AtomicInteger(0)
  private val queuedSends = AtomicInteger(0)
  /**
   * Keyed by "lan:" plus the wallet. channels holds at most one registered socket per key, and
   * connecting blocks a second dial to the same key.
   */
  private val peers = ConcurrentHashMap<String, Peer>()
  private val channels = ConcurrentHashMap<String, Channel>()
  private val connecting = ConcurrentHashMap.newKeySet<String>()
  private var server: ServerSocket? = null
  private var registration: NsdManager.RegistrationListener? = null
  private var discovery: NsdManager.DiscoveryListener? = null
  @Volatile private var own = ""
  @Volatile private var display = ""
  /**
   * Raised only by stop.
   */
  @Volatile private var generation = 0
  private val type = "_tagwallet._tcp."

  /**
   * Workers and NSD callbacks call this from their own threads, and the post moves emit onto the
   * main thread.
   */
  private fun event(name: String, values: Map<String, Any?>) { main.post { emit(name, values) } }
  private fun hello() = JSONObject().put("v", 1).put("wallet", own).put("name", display).toString()

  // Every TCP payload is length-framed; reads are bounded by the given limit.
  private fun write(output: DataOutputStream, text: String) = TagLanFrames.write(output, text)

  private fun read(input: DataInputStream, limit: Int) = TagLanFrames.read(input, limit)

  /**
   * The wallet must be "tag-" followed by 64 lowercase hex digits. A repeat call with the same
   * wallet while the server is open keeps the server and registration, updates display, and only
   * restarts discovery.
   */
  fun start(wallet: String, name: String) {
    require(Regex("tag-[a-f0-9]{64}").matches(wallet))
    display = name.take(24)
    if (own != wallet || server == null) {
      stop()
      own = wallet
      display = name.take(24)
      // Read after stop has raised generation, so it matches only this session.
      val epoch = generation
      // Port 0 picks a free port, and the backlog is 8.
      val listener = ServerSocket(0, 8).also { server = it }
      pool.execute {
        // Ends when stop replaces the server or closing it makes accept throw.
        while (server === listener) {
          try {
            val socket = listener.accept()
            // Cap concurrent sockets; extra connections are closed right away.
            if (slots.incrementAndGet() > 8) {
              // With 8 sockets open, a ninth accept raises the count to 9, is undone, and is
              // closed.
              slots.decrementAndGet()
              socket.close()
            } else {
              pool.execute { attach(socket, null, epoch) }
            }
          } catch (_: Exception) { break }
        }
      }
      registration = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(registered: NsdServiceInfo) = Unit
        override fun onServiceUnregistered(registered: NsdServiceInfo) = Unit
        override fun onRegistrationFailed(registered: NsdServiceInfo, code: Int) {
          event("onError", mapOf("message" to "Local Wi-Fi discovery registration will retry."))
        }
        override fun onUnregistrationFailed(registered: NsdServiceInfo, code: Int) = Unit
      }
      nsd.registerService(
        NsdServiceInfo().apply {
          // The name carries only the last 16 hex digits, and the full wallet travels in the
          // attribute.
          serviceName = "TAG-${wallet.takeLast(16)}"
          serviceType = type
          port = listener.localPort
          setAttribute("wallet", wallet)
          setAttribute("name", display)
        },
        NsdManager.PROTOCOL_DNS_SD,
        registration,
      )
    }

    // Stops the previous listener so only one discovery runs.
    discovery?.let { try { nsd.stopServiceDiscovery(it) } catch (_: Exception) {} }
    val epoch = generation
    discovery = object : NsdManager.DiscoveryListener {
      override fun onDiscoveryStarted(service: String) = Unit
      override fun onServiceLost(lost: NsdServiceInfo) {
        // Matched by service name. A peer with an open channel stays listed.
        peers.entries.firstOrNull { it.value.info.serviceName == lost.serviceName }?.let {
          if (!channels.containsKey(it.key)) {
            peers.remove(it.key)
            event("onLost", mapOf("endpoint" to it.key))
          }
        }
      }
      override fun onDiscoveryStopped(service: String) = Unit
      override fun onStartDiscoveryFailed(service: String, code: Int) = Unit
      override fun onStopDiscoveryFailed(service: String, code: Int) = Unit
      override fun onServiceFound(found: NsdServiceInfo) {
        // Ignores other services and stops adding once 32 peers are known.
        if (generation != epoch || !found.serviceName.startsWith("TAG-") || peers.size >= 32) return
        nsd.resolveService(found, object : NsdManager.ResolveListener {
          private var attempts = 0
          override fun onResolveFailed(failed: NsdServiceInfo, code: Int) {
            // attempts is counted per resolve listener. Failures 1 to 5 each schedule a retry one
            // second later, and the sixth gives up.
            if (generation != epoch || ++attempts > 5) return
            main.postDelayed({
              if (generation == epoch) {
                try { nsd.resolveService(failed, this) } catch (_: Exception) {}
              }
            }, 1000)
          }
          override fun onServiceResolved(resolved: NsdServiceInfo) {
            if (generation != epoch) return
            // A service with no wallet attribute is ignored.
            val peerWallet = resolved.attributes["wallet"]?.let { String(it) } ?: return
            if (peerWallet == own || !Regex("tag-[a-f0-9]{64}").matches(peerWallet)) return
            if (resolved.port !in 1..65535) return
            val peerName = resolved.attributes["name"]?.let { String(it).take(24) } ?: "Nearby wallet"
            val endpoint = "lan:$peerWallet"
            // A newer resolve for the same wallet replaces the stored address.
            peers[endpoint] = Peer(resolved, peerWallet, peerName)
            event("onPeer", mapOf("endpoint" to endpoint, "id" to peerWallet, "name" to peerName, "transport" to "wifi"))
          }
        })
      }
    }
    nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery)
  }

  fun connect(endpoint: String) {
    // Returns without any event if a channel exists or a dial is already running.
    if (channels.containsKey(endpoint) || !connecting.add(endpoint)) return
    val expected = peers[endpoint] ?: run {
      connecting.remove(endpoint)
      // Throws to the caller right away.
      error("Local Wi-Fi address expired")
    }
    val epoch = generation
    pool.execute {
      // Outbound sockets share the cap of 8 and are dropped silently when it is reached.
      if (slots.incrementAndGet() > 8) {
        slots.decrementAndGet()
        connecting.remove(endpoint)
        return@execute
      }
      val socket = Socket()
      try {
        val host = expected.info.host
        require(host != null && TagLanAddresses.local(host))
        // Gives up after five seconds, which emits onDisconnected.
        socket.connect(InetSocketAddress(host, expected.info.port), 5000)
        attach(socket, expected, epoch)
      } catch (_: Exception) {
        try { socket.close() } catch (_: Exception) {}
        slots.decrementAndGet()
        event("onDisconnected", mapOf("endpoint" to endpoint))
      } finally {
        // attach runs inside this try, so the endpoint stays in connecting until its read loop
        // ends.
        connecting.remove(endpoint)
      }
    }
  }

  private fun attach(socket: Socket, expected: Peer?, epoch: Int) {
    var endpoint: String? = null
    var channel: Channel? = null
    try {
      require(TagLanAddresses.local(socket.inetAddress))
      // Bounds the handshake to ten seconds. It is cleared once the channel is registered, so an
      // idle link is not dropped.
      socket.soTimeout = 10_000
      socket.tcpNoDelay = true
      val input = DataInputStream(socket.getInputStream())
      val output = DataOutputStream(socket.getOutputStream())
      // Both sides write before reading, so neither waits on the other.
      write(output, hello())
      val remote = JSONObject(read(input, 1024))
      val peerWallet = remote.getString("wallet")
      require(remote.getInt("v") == 1 && Regex("tag-[a-f0-9]{64}").matches(peerWallet) && peerWallet != own && generation == epoch)
      // Deterministically keep one socket when both phones advertise and resolve each other.
      require(if (expected == null) peerWallet < own else expected.wallet == peerWallet && own < peerWallet)
      // Passing the check means the lower wallet dialed. With tag-a… and tag-f…, only tag-a…'s
      // outbound socket survives, and tag-f…'s dial is rejected on both ends.
      endpoint = "lan:$peerWallet"
      channel = Channel(socket, output)
      // A losing duplicate returns. finally closes it, and because the stored channel differs, it
      // emits no onDisconnected.
      if (channels.putIfAbsent(endpoint, channel) != null) return
      socket.soTimeout = 0
      event("onPeer", mapOf("endpoint" to endpoint, "id" to peerWallet, "name" to remote.optString("name", "Nearby wallet").take(24), "transport" to "wifi"))
      event("onConnected", mapOf("endpoint" to endpoint, "transport" to "wifi"))
      Log.i("TAG-LAN", "Local Wi-Fi socket connected; wallet verification pending")
      // Each frame of up to 16000 is emitted as onPacket. The loop ends when a read throws, such
      // as on a closed socket.
      while (generation == epoch && !socket.isClosed) event("onPacket", mapOf("endpoint" to endpoint, "data" to read(input, 16_000)))
    } catch (_: Exception) {
    } finally {
      try { socket.close() } catch (_: Exception) {}
      slots.decrementAndGet()
      // Removing only this exact channel leaves a newer socket for the same endpoint untouched.
      if (endpoint != null && channel != null && channels.remove(endpoint, channel)) {
        event("onDisconnected", mapOf("endpoint" to endpoint, "transport" to "wifi"))
      }
    }
  }

  fun send(endpoint: String, text: String, done: () -> Unit, failed: (Exception) -> Unit) {
    // Bound the number of queued sends; reject new ones when the queue is full.
    if (queuedSends.incrementAndGet() > 64) {
      // For example, a 65th send while 64 are pending fails at once on the caller's thread.
      queuedSends.decrementAndGet()
      failed(IllegalStateException("Local Wi-Fi delivery queue is full"))
      return
    }
    pool.execute {
      try {
        // done and failed run on a pool thread, not the main thread.
        val channel = channels[endpoint] ?: error("Local Wi-Fi peer disconnected")
        write(channel.output, text)
        Log.i("TAG-LAN", "Bounded local Wi-Fi packet sent")
        done()
      } catch (error: Exception) {
        // A failed write closes the socket, which ends attach's loop and emits onDisconnected.
        disconnect(endpoint)
        failed(error)
      } finally {
        queuedSends.decrementAndGet()
      }
    }
  }

  /**
   * Only closes the socket. attach's finally removes the channel and emits the event.
   */
  fun disconnect(endpoint: String) { channels[endpoint]?.socket?.let { try { it.close() } catch (_: Exception) {} } }

  fun stop() {
    // Raised first so callbacks arriving during teardown see a stale epoch.
    generation += 1
    discovery?.let { try { nsd.stopServiceDiscovery(it) } catch (_: Exception) {} }
    discovery = null
    registration?.let { try { nsd.unregisterService(it) } catch (_: Exception) {} }
    registration = null
    try { server?.close() } catch (_: Exception) {}
    server = null
    // The map is cleared right after, so attach's finally emits onDisconnected only if it removes
    // its entry before this clear.
    channels.values.forEach { try { it.socket.close() } catch (_: Exception) {} }
    channels.clear()
    peers.clear()
    connecting.clear()
  }

  fun close() {
    stop()
    // The pool then rejects new tasks, so start, connect and send cannot be used after close.
    pool.shutdownNow()
  }
}
