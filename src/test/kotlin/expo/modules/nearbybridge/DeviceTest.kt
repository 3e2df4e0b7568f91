package expo.modules.nearbybridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceTest : ModuleTestBase() {
  @Test fun randomNonceIsFreshHex() {
    val first = call("randomNonce").value as String
    assertTrue(first.matches(Regex("[a-f0-9]{32}")))
    assertNotEquals(first, call("randomNonce").value)
  }
}
