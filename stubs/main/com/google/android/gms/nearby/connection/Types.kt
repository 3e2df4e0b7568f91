// Stand-in for Google Nearby Connections (see Nearby.kt): the options, status codes, callbacks,
// infos and payloads that the engine uses, as plain classes.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class Strategy private constructor(val name: String) {
  companion object { @JvmField val P2P_CLUSTER = Strategy("P2P_CLUSTER") }
}

/**
 * This stub lacks the real DISRUPTIVE type, which is 1.
 */
object ConnectionType {
  const val BALANCED = 0
  const val NON_DISRUPTIVE = 2
}

object ConnectionsStatusCodes {
  const val STATUS_ALREADY_ADVERTISING = 8001
  const val STATUS_ALREADY_DISCOVERING = 8002
  const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
  const val STATUS_CONNECTION_REJECTED = 8004
  const val STATUS_ENDPOINT_UNKNOWN = 8011
}

class AdvertisingOptions(val strategy: Strategy?, val lowPower: Boolean, val connectionType: Int) {
  class Builder {
    private var strategy: Strategy? = null; private var lowPower = false; private var type = ConnectionType.BALANCED
    fun setStrategy(value: Strategy) = apply { strategy = value }
    fun setLowPower(value: Boolean) = apply { lowPower = value }
    fun setConnectionType(value: Int) = apply { type = value }
    fun build() = AdvertisingOptions(strategy, lowPower, type)
  }
}

class DiscoveryOptions(val strategy: Strategy?, val lowPower: Boolean) {
  class Builder {
    private var strategy: Strategy? = null; private var lowPower = false
    fun setStrategy(value: Strategy) = apply { strategy = value }
    fun setLowPower(value: Boolean) = apply { lowPower = value }
    fun build() = DiscoveryOptions(strategy, lowPower)
  }
}

class ConnectionOptions(val connectionType: Int) {
  class Builder {
    private var type = ConnectionType.BALANCED
    fun setConnectionType(value: Int) = apply { type = value }
    fun build() = ConnectionOptions(type)
  }
}

/**
 * Unlike the real ConnectionInfo, this one carries no authentication digits or token for the two
 * phones to compare before accepting.
 */
class ConnectionInfo(val endpointName: String, val isIncomingConnection: Boolean)
class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)
class ConnectionResolution(val status: Status)

class Payload private constructor(private val bytes: ByteArray) {
  fun asBytes(): ByteArray? = bytes
  companion object { fun fromBytes(bytes: ByteArray) = Payload(bytes.copyOf()) }
}

class PayloadTransferUpdate(val status: Int) {
  object Status { const val FAILURE = 2 }
}

abstract class ConnectionLifecycleCallback {
  abstract fun onConnectionInitiated(endpoint: String, info: ConnectionInfo)
  abstract fun onConnectionResult(endpoint: String, result: ConnectionResolution)
  abstract fun onDisconnected(endpoint: String)
}

abstract class EndpointDiscoveryCallback {
  abstract fun onEndpointFound(endpoint: String, info: DiscoveredEndpointInfo)
  abstract fun onEndpointLost(endpoint: String)
}

abstract class PayloadCallback {
  abstract fun onPayloadReceived(endpoint: String, payload: Payload)
  abstract fun onPayloadTransferUpdate(endpoint: String, update: PayloadTransferUpdate)
}
