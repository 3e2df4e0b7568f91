// Stand-in for Google Nearby Connections (see Nearby.kt): the client of one phone in the
// in-process medium. Failures carry the Nearby status codes through the real ApiException.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ConnectionsClient private constructor(private val id: String) {
  private class Advert(val name: String, val service: String, val lifecycle: ConnectionLifecycleCallback)
  private class Link(val lifecycle: ConnectionLifecycleCallback) {
    var payloads: PayloadCallback? = null
    var peer: Link? = null
    var connected = false
  }

  private var advert: Advert? = null
  private var discovery: Pair<String, EndpointDiscoveryCallback>? = null
  private val links = mutableMapOf<String, Link>()

  private fun done(): Task<Void?> = Tasks.forResult(null)
  private fun failed(code: Int): Task<Void?> = Tasks.forException(ApiException(Status(code)))

  /**
   * The options are ignored in this stub, so their strategy, low-power flag and connection type
   * change nothing, unlike the real client, which advertises with the given strategy.
   */
  fun startAdvertising(name: String, serviceId: String, lifecycle: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void?> = synchronized(medium) {
    if (advert != null) return failed(STATUS_ALREADY_ADVERTISING)
    advert = Advert(name, serviceId, lifecycle)
    medium.filter { it !== this && it.discovery?.first == serviceId }.forEach { other -> post { other.discovery?.second?.onEndpointFound(id, DiscoveredEndpointInfo(serviceId, name)) } }
    done()
  }

  fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void?> = synchronized(medium) {
    if (discovery != null) return failed(STATUS_ALREADY_DISCOVERING)
    discovery = serviceId to callback
    medium.forEach { other -> other.advert?.takeIf { other !== this && it.service == serviceId }?.let { found -> post { callback.onEndpointFound(other.id, DiscoveredEndpointInfo(serviceId, found.name)) } } }
    done()
  }

  fun stopAdvertising(): Unit = synchronized(medium) {
    val gone = advert ?: return
    advert = null
    medium.filter { it !== this && it.discovery?.first == gone.service }.forEach { other -> post { other.discovery?.second?.onEndpointLost(id) } }
  }

  fun stopDiscovery() = synchronized(medium) { discovery = null }

  fun requestConnection(name: String, endpointId: String, lifecycle: ConnectionLifecycleCallback, options: ConnectionOptions): Task<Void?> = synchronized(medium) {
    val target = medium.firstOrNull { it.id == endpointId && it.advert != null } ?: return failed(STATUS_ENDPOINT_UNKNOWN)
    if (links.containsKey(endpointId)) return failed(STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
    val mine = Link(lifecycle)
    val theirs = Link(target.advert!!.lifecycle).also { it.peer = mine }
    mine.peer = theirs
    links[endpointId] = mine; target.links[id] = theirs
    val targetName = target.advert!!.name
    post { lifecycle.onConnectionInitiated(endpointId, ConnectionInfo(targetName, false)) }
    post { theirs.lifecycle.onConnectionInitiated(id, ConnectionInfo(name, true)) }
    done()
  }

  fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void?> = synchronized(medium) {
    val link = links[endpointId] ?: return failed(STATUS_ENDPOINT_UNKNOWN)
    if (link.connected) return failed(STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
    link.payloads = payloadCallback
    val peer = link.peer!!
    // The connection stands once both phones have accepted it.
    if (peer.payloads != null) {
      link.connected = true; peer.connected = true
      post { link.lifecycle.onConnectionResult(endpointId, ConnectionResolution(Status(0))) }
      post { peer.lifecycle.onConnectionResult(id, ConnectionResolution(Status(0))) }
    }
    done()
  }

  fun rejectConnection(endpointId: String): Task<Void?> = synchronized(medium) {
    val link = links[endpointId]?.takeIf { !it.connected } ?: return failed(STATUS_ENDPOINT_UNKNOWN)
    drop(endpointId, link)
    post { link.lifecycle.onConnectionResult(endpointId, ConnectionResolution(Status(STATUS_CONNECTION_REJECTED))) }
    post { link.peer!!.lifecycle.onConnectionResult(id, ConnectionResolution(Status(STATUS_CONNECTION_REJECTED))) }
    done()
  }

  /**
   * Only onPayloadReceived is posted here, and onPayloadTransferUpdate is never called, whereas
   * the real client also reports each transfer's outcome through it.
   */
  fun sendPayload(endpointId: String, payload: Payload): Task<Void?> = synchronized(medium) {
    val link = links[endpointId]?.takeIf { it.connected } ?: return failed(STATUS_ENDPOINT_UNKNOWN)
    val receiver = link.peer!!.payloads!!
    post { receiver.onPayloadReceived(id, payload) }
    done()
  }

  // Both ends hear that a standing connection ended.
  fun disconnectFromEndpoint(endpointId: String): Unit = synchronized(medium) {
    val link = links[endpointId] ?: return
    drop(endpointId, link)
    if (link.connected) {
      post { link.lifecycle.onDisconnected(endpointId) }
      post { link.peer!!.lifecycle.onDisconnected(id) }
    } else post { link.peer!!.lifecycle.onConnectionResult(id, ConnectionResolution(Status(STATUS_CONNECTION_REJECTED))) }
  }

  fun stopAllEndpoints() = synchronized(medium) {
    stopAdvertising(); stopDiscovery()
    links.keys.toList().forEach(::disconnectFromEndpoint)
  }

  private fun drop(endpointId: String, link: Link) {
    links.remove(endpointId)
    medium.firstOrNull { it.id == endpointId }?.links?.remove(id)
    link.peer?.peer = null
  }

  companion object {
    private val medium = mutableListOf<ConnectionsClient>()
    private var count = 0

    /**
     * Endpoint ids are counted in order here, so the first client opened is EP001, unlike the real
     * service's random four-character ids.
     */
    internal fun open() = synchronized(medium) { ConnectionsClient("EP%03d".format(++count)).also { medium += it } }
    private fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }
  }
}
