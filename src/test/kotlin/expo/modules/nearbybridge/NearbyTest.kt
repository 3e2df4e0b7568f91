/*
 * Runs the module's nearby engine against simulated phones. Each Phone is another
 * ConnectionsClient on the shared Nearby test medium: it advertises a JSON name and wallet id,
 * discovers, accepts or withholds connections, and records payloads, found endpoints and ended
 * routes. start calls the module and then runs the TagNearbyService it requested, whose start
 * command starts the engine. The tests cover mode checks, the dialing rule, the message limit,
 * accept and reject, the handshake deadline and one route per wallet, stop, background discovery,
 * NSD peers on local Wi-Fi, and the LAN frame and address helpers.
 */
package expo.modules.nearbybridge

import android.Manifest
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NearbyTest : ModuleTestBase() {
  /**
   * Both ids are well-formed, 64 hex digits after "tag-"; "ab…" sorts below "cd…", which decides
   * which side dials.
   */
  private val own = "tag-" + "ab".repeat(32)
  private val other = "tag-" + "cd".repeat(32)
  /**
   * The service id under which the Phones advertise and discover, and under which they find the
   * module.
   */
  private val service = "app.pocket.offline.v1"
  private val phones = mutableListOf<Phone>()

  // The medium outlives a test, so its phones leave it.
  @After fun leaveMedium() = phones.forEach { it.client.stopAllEndpoints() }

  // Another phone on the Nearby stand-in's medium.
  inner class Phone(val wallet: String, private val accepts: Boolean = true) {
    /**
     * Each Phone gets its own client and is listed so that the After step can take it off the
     * medium.
     */
    val client = Nearby.getConnectionsClient(app).also { phones += this }
    val received = mutableListOf<String>()
    val found = mutableListOf<String>()
    val ended = mutableListOf<String>()
    val payloads = object : PayloadCallback() {
      override fun onPayloadReceived(endpoint: String, payload: Payload) { received += String(payload.asBytes()!!) }
      override fun onPayloadTransferUpdate(endpoint: String, update: PayloadTransferUpdate) = Unit
    }
    val lifecycle = object : ConnectionLifecycleCallback() {
      // A Phone built with accepts false does not accept on its own side, so the test decides
      // when, or whether, it accepts.
      override fun onConnectionInitiated(endpoint: String, info: ConnectionInfo) { if (accepts) client.acceptConnection(endpoint, payloads) }
      // A failed result, such as after the module rejects, counts as ended, just like a
      // disconnect.
      override fun onConnectionResult(endpoint: String, result: ConnectionResolution) { if (!result.status.isSuccess) ended += endpoint }
      override fun onDisconnected(endpoint: String) { ended += endpoint }
    }
    fun advertise() = apply { client.startAdvertising(JSONObject().put("name", "Bola").put("id", wallet).toString(), service, lifecycle, AdvertisingOptions.Builder().build()) }
    fun discover() = apply {
      client.startDiscovery(service, object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpoint: String, info: DiscoveredEndpointInfo) { found += endpoint }
        override fun onEndpointLost(endpoint: String) = Unit
      }, DiscoveryOptions.Builder().build())
    }
  }

  /**
   * Only a start that returned no error code has a requested service to run.
   */
  private fun start(mode: String = "auto", identity: String = own) =
    (if (mode == "auto") call("start", "Ada", identity) else call("startWithMode", "Ada", identity, mode)).also {
      if (it.code == null) { Robolectric.buildService(TagNearbyService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1); idle() }
    }
  /**
   * Returns the endpoint from the latest onPeer event for that wallet.
   */
  private fun peer(wallet: String) = events("onPeer").last { it["id"] == wallet }["endpoint"] as String
  private fun passes(seconds: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  @Test fun startFindsAnotherPhone() {
    // A mode other than auto, nearby or wifi, and an identity that is not 64 hex digits after
    // "tag-", each fail with code MODE.
    assertEquals("MODE", start("bluetooth").code)
    assertEquals("MODE", start(identity = "tag-1234").code)
    assertNull(start().code)
    assertTrue(TagNearbyEngine.get(app).diagnostic().startsWith("running=true mode=auto"))
    Phone(other).advertise(); idle()
    // The peer event carries the advertised name and id plus an endpoint, which is left out of the
    // comparison because it varies.
    assertEquals(mapOf("id" to other, "name" to "Bola"), events("onPeer").single().filterKeys { it != "endpoint" })
  }

  @Test fun connectSendAndDisconnect() {
    start()
    val phone = Phone(other).advertise(); idle()
    val endpoint = peer(other)
    // The smaller wallet id dials and the other phone accepts.
    assertEquals(listOf(endpoint), events("onConnected").map { it["endpoint"] })
    assertTrue(call("connect", endpoint, "Bola").settled)
    // The route is connected but not yet confirmed by the handshake, so it counts as unverified.
    assertTrue(TagNearbyEngine.get(app).diagnostic().contains("peers=1 connected=1 connecting=0 unverified=1"))
    assertNull(call("send", endpoint, "hello").code)
    assertEquals(listOf("hello"), phone.received)
    phone.client.sendPayload(endpointOfModule(phone), Payload.fromBytes("hi back".toByteArray())); idle()
    assertEquals("hi back", events("onPacket").single()["data"])
    // 5,334 copies of the three-byte '€' make 16,002 UTF-8 bytes and are refused as too large.
    assertEquals("Message too large", call("send", endpoint, "€".repeat(5_334)).message)
    call("disconnectPeer", endpoint)
    assertEquals(endpoint, events("onDisconnected").single()["endpoint"])
  }

  /**
   * Gives the module's endpoint as this Phone sees it, running discovery first if nothing has been
   * found yet.
   */
  private fun endpointOfModule(phone: Phone) = phone.found.ifEmpty { phone.discover(); idle(); phone.found }.first()

  @Test fun acceptAndRejectIncomingRequests() {
    // Here the module holds the larger id, so the Phone with the smaller one sends the connection
    // request.
    start(identity = other)
    val caller = Phone(own, accepts = false).advertise().discover(); idle()
    val endpoint = peer(own)
    caller.client.requestConnection("Bola", endpointOfModule(caller), caller.lifecycle, ConnectionOptions.Builder().build()); idle()
    // After the reject, the caller's request fails and the caller records the route as ended.
    call("reject", endpoint)
    assertEquals(listOf(endpointOfModule(caller)), caller.ended)
    caller.client.requestConnection("Bola", endpointOfModule(caller), caller.lifecycle, ConnectionOptions.Builder().build()); idle()
    // Accepting settles with no error, but onConnected is reported only after the caller accepts
    // as well.
    assertTrue(call("accept", endpoint).let { it.settled && it.code == null })
    caller.client.acceptConnection(endpointOfModule(caller), caller.payloads); idle()
    assertEquals(endpoint, events("onConnected").single()["endpoint"])
  }

  @Test fun wifiModeRefusesNearbyRoutes() {
    start("wifi")
    // In wifi mode a Nearby endpoint cannot be dialed.
    assertEquals("Connection route is not selected", call("connect", "EP999", "Bola").message)
  }

  @Test fun handshakeDeadlineAndOneRoutePerWallet() {
    start()
    // Two Phones advertise the same wallet, so one id gets two connected routes.
    Phone(other).advertise(); Phone(other).advertise(); idle()
    val (first, second) = events("onConnected").map { it["endpoint"] as String }
    call("confirmNearbyIdentity", first, other)
    // 21 seconds is past the deadline of the unconfirmed second route.
    passes(21)
    // The unconfirmed route is dropped at its deadline; the confirmed one stays.
    assertTrue(events("onDisconnected").any { it["endpoint"] == second })
    assertFalse(events("onDisconnected").any { it["endpoint"] == first })
    events.clear()
    call("connect", second, "Bola"); idle()
    // Once reconnected, verified and confirmed for a wallet that already has a confirmed route,
    // the second route is dropped.
    call("verifiedNearby", second); call("confirmNearbyIdentity", second, other)
    assertEquals(second, events("onDisconnected").single()["endpoint"])
    // A handshake naming a malformed id, or our own, drops that route.
    events.clear()
    call("confirmNearbyIdentity", first, own)
    assertEquals(first, events("onDisconnected").single()["endpoint"])
  }

  @Test fun stopEndsEngineServiceAndEvents() {
    start()
    call("stop")
    assertTrue(TagNearbyEngine.get(app).diagnostic().startsWith("running=false"))
    assertEquals(TagNearbyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    Phone(other).advertise(); idle()
    // After stop, a newly advertising phone produces no events at all.
    assertTrue(events.isEmpty())
  }

  @Test fun backgroundDiscoveryNeedsNotificationPermission() {
    // Without POST_NOTIFICATIONS the call answers "denied" and starts no service; once granted, it
    // starts TagNearbyService with no extras, so the service only holds the running session.
    assertEquals("denied", call("backgroundDiscovery").value)
    assertNull(shadowOf(app).nextStartedService)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals("granted", call("backgroundDiscovery").value)
    val intent = shadowOf(app).nextStartedService
    assertEquals(TagNearbyService::class.java.name, intent.component!!.className)
    assertNull(intent.extras)
  }

  @Test fun localWifiPeerFoundThroughNsd() {
    start("wifi", identity = other)
    val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    // The NSD name is "TAG-" plus the wallet's last 16 hex digits; the resolved entry's attributes
    // supply the full wallet and the name.
    val found = NsdServiceInfo().apply { serviceName = "TAG-" + own.takeLast(16); serviceType = "_tagwallet._tcp." }
    nsd.getDiscoveryListeners("_tagwallet._tcp.")!!.single().onServiceFound(found)
    val resolved = NsdServiceInfo().apply { serviceName = found.serviceName; port = 4242; setAttribute("wallet", own); setAttribute("name", "Bola") }
    nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved); idle()
    // A Wi-Fi peer's endpoint is "lan:" plus its wallet id, and its transport is "wifi".
    assertEquals(mapOf("endpoint" to "lan:$own", "id" to own, "name" to "Bola", "transport" to "wifi"), events("onPeer").single())
  }

  @Test fun lanFramesAndAddresses() {
    val bytes = ByteArrayOutputStream()
    TagLanFrames.write(DataOutputStream(bytes), "héllo")
    // "héllo" is 5 characters but 6 UTF-8 bytes, so a limit of 6 reads it back and a limit of 5
    // fails.
    assertEquals("héllo", TagLanFrames.read(DataInputStream(bytes.toByteArray().inputStream()), 6))
    assertTrue(runCatching { TagLanFrames.read(DataInputStream(bytes.toByteArray().inputStream()), 5) }.isFailure)
    // A frame made of four zero bytes is refused too.
    assertTrue(runCatching { TagLanFrames.read(DataInputStream(byteArrayOf(0, 0, 0, 0).inputStream()), 5) }.isFailure)
    // Writing refuses both empty text and text of 16,001 characters.
    for (text in listOf("", "x".repeat(16_001))) assertTrue(runCatching { TagLanFrames.write(DataOutputStream(ByteArrayOutputStream()), text) }.isFailure)
    fun address(vararg bytes: Int) = InetAddress.getByAddress(ByteArray(bytes.size) { bytes[it].toByte() })
    // v6 builds a 16-byte address from two leading bytes, thirteen zeros and a final 1.
    val v6 = { first: Int, second: Int -> address(first, second, *IntArray(13), 1) }
    assertFalse(TagLanAddresses.local(address(127, 0, 0, 1)))
    assertFalse(TagLanAddresses.local(address(8, 8, 4, 4)))
    // Private IPv4 ranges, 169.254 link-local, fe80 link-local and fd unique-local all count as
    // local, while loopback and a public address do not.
    for (local in listOf(address(192, 168, 1, 20), address(10, 0, 0, 2), address(169, 254, 3, 4), v6(0xfe, 0x80), v6(0xfd, 0x12)))
      assertTrue("$local", TagLanAddresses.local(local))
  }
}
