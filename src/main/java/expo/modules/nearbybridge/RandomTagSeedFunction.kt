/*
 * Draws 32 fresh SecureRandom bytes on each call and returns them as 64 lowercase hex characters.
 */
package expo.modules.nearbybridge

import java.security.SecureRandom

class RandomTagSeedFunction : () -> String {
  override fun invoke() : String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return bytes.joinToString("") { "%02x".format(it) }
  }
}
