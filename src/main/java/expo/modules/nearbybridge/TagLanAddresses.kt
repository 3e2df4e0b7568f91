/*
 * Accepts non-loopback, non-multicast addresses that are site-local, link-local, or IPv6 with a
 * first byte of fc or fd.
 */
package expo.modules.nearbybridge

import java.net.InetAddress

object TagLanAddresses {
  fun local(address: InetAddress): Boolean {
    val raw = address.address
    return !address.isLoopbackAddress &&
      !address.isMulticastAddress &&
      (address.isSiteLocalAddress ||
        address.isLinkLocalAddress ||
        (raw.size == 16 && (raw[0].toInt() and 0xfe) == 0xfc))
  }
}
