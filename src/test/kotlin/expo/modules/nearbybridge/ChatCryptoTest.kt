/*
 * Round-trips encryptChat and decryptChat through the module under a context string, addressed to
 * the key from TagChatIdentityFunction. A packet is JSON with exactly the fields v,
 * ephemeralPublicKey, iv and ciphertext, and it differs on each encryption. A changed context, a
 * tampered ciphertext, a replaced iv or an extra field is each refused with ERR_FUNCTION.
 */
package expo.modules.nearbybridge

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ChatCryptoTest : ModuleTestBase() {
  private val me by lazy { TagChatIdentityFunction()() }

  @Test fun encryptThenDecryptUnderTheSameContext() {
    val packet = call("encryptChat", me, "hello ₦ chat", "room-1").value as String
    assertEquals(setOf("v", "ephemeralPublicKey", "iv", "ciphertext"), JSONObject(packet).keys().asSequence().toSet())
    assertEquals("hello ₦ chat", call("decryptChat", packet, "room-1").value)
    assertNotEquals(packet, call("encryptChat", me, "hello ₦ chat", "room-1").value)
  }

  @Test fun refusals() {
    val packet = JSONObject(call("encryptChat", me, "hello", "room-1").value as String)
    fun refused(text: String, context: String = "room-1") = assertEquals("ERR_FUNCTION", call("decryptChat", text, context).code)
    refused(packet.toString(), "room-2")
    val ciphertext = Base64.decode(packet.getString("ciphertext"), Base64.NO_WRAP).also { it[0] = (it[0] + 1).toByte() }
    refused(JSONObject(packet.toString()).put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP)).toString())
    refused(JSONObject(packet.toString()).put("iv", Base64.encodeToString(ByteArray(12), Base64.NO_WRAP)).toString())
    refused(JSONObject(packet.toString()).put("extra", 1).toString())
    // The refused recipients are the key without its first two characters and the key with "05" in
    // their place; the refused texts are an empty one and one of 7,201 characters.
    for ((to, text) in listOf(me.substring(2) to "hi", "05" + me.substring(2) to "hi", me to "", me to "x".repeat(7_201)))
      assertEquals("ERR_FUNCTION", call("encryptChat", to, text, "room-1").code)
  }
}
