/*
 * Robolectric tests for the module's signing calls: wallet, chat and admin identities, the rules
 * each kind of message must pass, biometric prompts, and signature checks. Each signing call takes
 * JSON array text whose first element names the action. The test then checks that the returned
 * Base64 signature verifies with SHA256withECDSA against the certificate stored in AndroidKeyStore
 * under the wallet or admin alias. ShadowApprovingPrompt replaces the system prompt, so a call
 * that needs approval stays unsettled until the test approves, cancels or fails an attempt and
 * idles the looper. Most tests call keys() first so that the wallet id and public point exist.
 */
package expo.modules.nearbybridge

import android.content.Context
import android.util.Base64
import devicestandins.ShadowApprovingPrompt
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(shadows = [ShadowApprovingPrompt::class])
class SigningTest : ModuleTestBase() {
  /**
   * A second wallet id with the same tag- plus 64 hex shape, used as the peer or recipient.
   */
  private val other = "tag-" + "cd".repeat(32)
  private val nonce = "ab".repeat(32)
  private lateinit var wallet: String
  private lateinit var point: String

  /**
   * Builds a JSON array text from the arguments in order, which is the shape the signing calls
   * take.
   */
  private fun json(vararg values: Any?) = JSONArray(values.toList()).toString()
  private fun now() = System.currentTimeMillis()
  /**
   * Verifies over the UTF-8 bytes of the exact text, so any change to the text, even whitespace,
   * makes verification fail.
   */
  private fun verifies(signature: Any?, text: String, alias: String = "tag.wallet.identity.v1") = Signature.getInstance("SHA256withECDSA").run {
    initVerify(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getCertificate(alias).publicKey)
    update(text.toByteArray()); verify(Base64.decode(signature as String, Base64.NO_WRAP))
  }
  /**
   * walletIdentity rejects until walletKey has run, so the id is fetched first and the
   * uncompressed public point second.
   */
  private fun keys() { wallet = walletKey()["id"] as String; point = call("walletIdentity").value as String }
  /**
   * approve succeeds the open prompt and idles the looper so the prompt callback settles the call.
   */
  private fun approve(call: expo.modules.kotlin.ModuleHost.Call) = call.also { ShadowApprovingPrompt.approve(); idle() }
  private fun assertRejected(code: String, call: expo.modules.kotlin.ModuleHost.Call, message: String? = null) {
    // The call's toString is the assertion message, so a wrong code shows the whole result.
    assertEquals(call.toString(), code, call.code); message?.let { assertEquals(it, call.message) }
  }

  @Test fun identities() {
    assertEquals("No wallet identity", call("walletIdentity").message)
    val key = walletKey()
    assertTrue((key["id"] as String).matches(Regex("tag-[a-f0-9]{64}")))
    // A second walletKey call returns an equal map, so the existing key is reused.
    assertEquals(key, walletKey())
    // The point is 04 followed by 128 hex digits: the uncompressed form of an EC point with
    // 32-byte X and Y.
    assertTrue((call("walletIdentity").value as String).matches(Regex("04[a-f0-9]{128}")))
    assertEquals(key["id"], call("chatIdentity").value)
    val admin = call("getAdminIdentity").value as Map<*, *>
    assertTrue((admin["publicKey"] as String).matches(Regex("04[a-f0-9]{128}")))
    assertEquals(false, admin["hardwareBacked"])
    // The admin identity is stable across calls and reports hardwareBacked false in this
    // environment.
    assertEquals(admin, call("getAdminIdentity").value)
  }

  @Test fun signChatActionByForegroundAndBackgroundRules() {
    keys()
    val send = json("TAG_CHAT_SEND_V1", wallet, other)
    assertTrue(verifies(call("signChatAction", send).value, send))
    assertRejected("ERR_FUNCTION", call("signChatAction", json("TAG_UNKNOWN_V1", wallet)))
    host.enterBackground()
    // In the background, a chat send is refused with a user message, but nearby identity, receipt
    // and the nearby-features lookup below still sign.
    assertEquals("Open TAG to start chat actions", call("signChatAction", send).message)
    val identity = json("TAG_NEARBY_IDENTITY_V1", wallet, other, 1, 2, 3, 4, 5)
    assertTrue(verifies(call("signChatAction", identity).value, identity))
    val receipt = json("TAG_NEARBY_RECEIPT_V1", wallet, 1, other, 2)
    assertTrue(verifies(call("signChatAction", receipt).value, receipt))
    // An empty or own recipient, or another signer, is refused in the background.
    assertRejected("ERR_FUNCTION", call("signChatAction", json("TAG_NEARBY_IDENTITY_V1", wallet, "", 1, 2, 3, 4, 5)))
    // A nearby proof addressed to the wallet itself is refused.
    assertRejected("ERR_FUNCTION", call("signChatAction", json("TAG_NEARBY_PROOF_V1", wallet, wallet, 1, 2, 3)))
    // A nearby proof whose signer is not this wallet is refused.
    assertRejected("ERR_FUNCTION", call("signChatAction", json("TAG_NEARBY_PROOF_V1", other, "tag-" + "ef".repeat(32), 1, 2, 3)))
    val features = json("TAG_CHAT_LOOKUP_V1", wallet, "nearby-features", other, 1, 2, 3, 4)
    assertTrue(verifies(call("signChatAction", features).value, features))
    host.enterForeground()
    assertTrue(verifies(call("signChatAction", send).value, send))
  }

  @Test fun signCommunityActionRules() {
    keys()
    // Builds a community action as prefix, network, owner, method, body, timestamp and nonce; each
    // default gives a valid action.
    fun action(method: String = "send", body: JSONObject = JSONObject().put("text", "hi"), owner: String = wallet, at: Long = now(), seed: String = nonce) =
      JSONArray(listOf("TAG_COMMUNITY_ACTION_V1", "tag-reteller-ngn-v1", owner, method)).put(body).put(at).put(seed).toString()
    val good = action()
    assertTrue(verifies(call("signCommunityAction", good).value, good))
    assertEquals("Community wallet mismatch", call("signCommunityAction", action(owner = other)).message)
    // A timestamp 61 s old is refused, while one taken just now passes.
    assertRejected("ERR_FUNCTION", call("signCommunityAction", action(at = now() - 61_000)))
    assertRejected("ERR_FUNCTION", call("signCommunityAction", action(seed = "XY")))
    // A seed that is not the 64-hex nonce and an unknown method are both refused.
    assertRejected("ERR_FUNCTION", call("signCommunityAction", action(method = "delete-everything")))
    host.enterBackground()
    // In the background, send is refused, but a list request that asks for notifications still
    // signs.
    assertEquals("Open TAG to use communities", call("signCommunityAction", good).message)
    val list = action("list", JSONObject().put("notifications", true).put("after", 5))
    assertTrue(verifies(call("signCommunityAction", list).value, list))
  }

  @Test fun signAdminActionRulesAndPrompts() {
    keys()
    val game = json("TAG_COMMUNITY_GAME_V1", "tag-reteller-ngn-v1", other, nonce, 100, "group_$nonce")
    // An amount of 100 shows as ₦1.00, so amounts are counted in hundredths.
    val signed = approve(call("signAdminAction", game).also { assertEquals("Reserve ₦1.00 for trivia prizes", ShadowApprovingPrompt.shown!!.subtitle) })
    // Admin actions are signed with the separate admin key alias.
    assertTrue(verifies(signed.value, game, "tag.admin.identity.v1"))
    // The same game with 99 units fails, while 100 was accepted.
    assertRejected("SIGN_FAILED", call("signAdminAction", json("TAG_COMMUNITY_GAME_V1", "tag-reteller-ngn-v1", other, nonce, 99, "group_$nonce")))
    assertRejected("SIGN_FAILED", call("signAdminAction", json("TAG_CASH_HANDOVER_V1", 1)), "Unsupported signing action")
    val supply = json("TAG_ADMIN_SUPPLY_V1", "tag-reteller-ngn-v1", 1, other, 250075)
    approve(call("signAdminAction", supply).also {
      // 250075 units show as ₦2500.75; the subtitle keeps only the first 30 characters of the
      // recipient, and the description holds the public tag and the full id.
      assertEquals("Issue ₦2500.75 to ${other.take(30)}", ShadowApprovingPrompt.shown!!.subtitle)
      assertEquals("Recipient: ${TagPaymentProtocol.publicTag(other)}\n$other", ShadowApprovingPrompt.shown!!.description)
    })
  }

  @Test fun signWalletActionQuietPromptedAndRefused() {
    keys()
    val quiet = json("TAG_PHONE_START_V1", wallet)
    // A phone-start action signs without opening any prompt.
    assertTrue(verifies(call("signWalletAction", quiet).value, quiet))
    assertFalse(ShadowApprovingPrompt.isOpen)
    // An offline spend is refused here with PAYMENT_REVIEW; signOfflinePayment is the call that
    // takes it.
    assertRejected("PAYMENT_REVIEW", call("signWalletAction", json("TAG_OFFLINE_SPEND_V1", wallet)))
    val handover = json("TAG_CASH_HANDOVER_V1", wallet, 500)
    val first = call("signWalletAction", handover)
    assertEquals("Confirm cash handover", ShadowApprovingPrompt.shown!!.subtitle)
    // While the handover prompt is open, any other signing call is refused as SIGN_BUSY.
    assertRejected("SIGN_BUSY", call("signWalletAction", handover))
    assertTrue(verifies(approve(first).value, handover))
    assertRejected("SIGN_CANCELLED", call("signWalletAction", handover).also { ShadowApprovingPrompt.cancel(); idle() })
    // An unrecognised attempt keeps the prompt open; the retry signs.
    val retried = call("signWalletAction", handover).also { ShadowApprovingPrompt.failOnce(); idle() }
    // The failed attempt leaves the call pending and the prompt still in use.
    assertFalse(retried.settled)
    assertRejected("SIGN_BUSY", call("signWalletAction", handover))
    assertTrue(verifies(approve(retried).value, handover))
  }

  @Test fun signWalletPaymentSignsCanonicalAuthorization() {
    keys()
    // Builds a payment request whose defaults are valid; each argument breaks one field.
    fun payment(from: String = wallet, units: Any = 12345, expires: Any = now() + 60_000) = JSONObject().put("v", 1).put("network", "tag-reteller-ngn-v1")
      .put("nonce", nonce).put("minimumSequence", 7).put("expiresAt", expires)
      .put("intent", JSONObject().put("id", "pay-1").put("from", from).put("to", other).put("units", units).put("inputs", JSONArray(listOf("in-1", "in-2")))).toString()
    val request = payment()
    val expiresAt = JSONObject(request).getLong("expiresAt")
    val signed = call("signWalletPayment", request)
    // 12345 units show as ₦123.45.
    assertEquals("Send ₦123.45", ShadowApprovingPrompt.shown!!.subtitle)
    assertEquals("Recipient: ${TagPaymentProtocol.publicTag(other)}\n$other", ShadowApprovingPrompt.shown!!.description)
    // The signature is over the canonical authorization array rather than the request JSON;
    // element 0 names it and element 9 carries expiresAt.
    val canonical = TagPaymentProtocol.authorization("tag-reteller-ngn-v1", "pay-1", wallet, other, 12345, listOf("in-1", "in-2"), nonce, 7, expiresAt)
    assertTrue(JSONArray(canonical).getString(0) == "TAG_SPENDER_AUTHORIZATION_V1" && JSONArray(canonical).getLong(9) == expiresAt)
    assertTrue(verifies(approve(signed).value, canonical))
    // Refused: a sender other than this wallet, fractional or string units, a time already past,
    // and an expiry 91 s ahead when 60 s is accepted.
    for (bad in listOf(payment(from = other), payment(units = 1.5), payment(units = "12345"), payment(expires = now() - 1), payment(expires = now() + 91_000)))
      assertRejected("PAYMENT_REVIEW", call("signWalletPayment", bad))
  }

  @Test fun signOfflineReserveAndClaimRules() {
    keys()
    // Defaults reserve 5000 units in parts of 1000, count 4, for one hour.
    fun reserve(amount: Long = 5000, part: Long = 1000, count: Int = 4, ttl: Long = 3_600_000) = json("TAG_OFFLINE_RESERVE_REQ_V1", "tag-reteller-ngn-v1", wallet, amount, part, count, ttl, now(), nonce)
    val good = reserve()
    val signed = call("signOfflineReserve", good)
    assertEquals("Reserve ₦50.00 offline", ShadowApprovingPrompt.shown!!.subtitle)
    assertTrue(verifies(approve(signed).value, good))
    // Refused: amount 0 or 10,000,001, a part larger than the 5000 amount, count 17, and a ttl of
    // 59,999 ms or 86,400,001 ms.
    for (bad in listOf(reserve(amount = 0), reserve(amount = 10_000_001), reserve(part = 5001), reserve(count = 17), reserve(ttl = 59_999), reserve(ttl = 86_400_001)))
      assertRejected("OFFLINE_RESERVE_REVIEW", call("signOfflineReserve", bad))
    // Builds a claim that uses the wallet's own public point as its key.
    fun claim(key: String = point, outputs: List<String> = listOf("out-1"), at: Long = now()) = json("TAG_OFFLINE_CLAIM_V1", 1, "tag-reteller-ngn-v1", 0, wallet, key, JSONArray(outputs), nonce, at)
    val claim = claim()
    val claimed = call("signOfflineClaim", claim)
    assertEquals("Move offline funds online", ShadowApprovingPrompt.shown!!.subtitle)
    assertTrue(verifies(approve(claimed).value, claim))
    // Refused: a key that is not the wallet's point, no outputs, 21 outputs, and a timestamp 61 s
    // old.
    for (bad in listOf(claim(key = "04" + "00".repeat(64)), claim(outputs = emptyList()), claim(outputs = List(21) { "o$it" }), claim(at = now() - 61_000)))
      assertRejected("OFFLINE_CLAIM_REVIEW", call("signOfflineClaim", bad))
  }

  @Test fun signOfflinePaymentTakesOneRecipientPlusChange() {
    keys()
    // Outputs are arrays of recipient, a string field and units, all spending the single input
    // in-1.
    fun spend(vararg outputs: List<Any>) = json("TAG_OFFLINE_SPEND_V1", 1, "tag-reteller-ngn-v1", 0, 0, wallet, point, JSONArray(listOf("in-1")), JSONArray(outputs.map { JSONArray(it) }))
    val good = spend(listOf(other, "x", 500), listOf(wallet, "x", 1500))
    val signed = call("signOfflinePayment", good)
    // Only the 500 units to the other wallet show as ₦5.00; the 1500 sent back to the wallet does
    // not count.
    assertEquals("Send ₦5.00 offline", ShadowApprovingPrompt.shown!!.subtitle)
    assertEquals("Recipient: ${TagPaymentProtocol.publicTag(other)}\nOffline reserve payment", ShadowApprovingPrompt.shown!!.description)
    assertTrue(verifies(approve(signed).value, good))
    // Two outputs to wallets other than this one are refused with a message.
    assertEquals("Only one offline recipient is allowed", call("signOfflinePayment", spend(listOf(other, "x", 1), listOf("tag-" + "ef".repeat(32), "x", 1))).message)
    // Refused: change with no recipient, zero units, and fractional units.
    for (bad in listOf(spend(listOf(wallet, "x", 1500)), spend(listOf(other, "x", 0)), spend(listOf(other, "x", 1.5))))
      assertRejected("OFFLINE_PAYMENT_REVIEW", call("signOfflinePayment", bad))
  }

  @Test fun signOfflineClaimAutomaticallyRecordsOnlyApprovedClaims() {
    keys()
    val at = now()
    val claim = json("TAG_OFFLINE_CLAIM_V1", 1, "tag-reteller-ngn-v1", 0, wallet, point, JSONArray(listOf("out-1")), nonce, at)
    val prefs = app.getSharedPreferences("TagWallet", Context.MODE_PRIVATE)
    call("signOfflineClaimAutomatically", claim); ShadowApprovingPrompt.cancel(); idle()
    // A cancelled prompt stores nothing under the nonce's key in TagWallet preferences.
    assertFalse(prefs.contains("offline-claim-auth:$nonce"))
    call("signOfflineClaimAutomatically", claim); ShadowApprovingPrompt.approve(); idle()
    // After approval, the stored value is the claim time plus 86,400,000 ms.
    assertEquals(at + 86_400_000, prefs.getLong("offline-claim-auth:$nonce", 0))
  }

  @Test fun verifyOwnerSignatureChecksPayloadKeyAndSignature() {
    // A P-256 key made outside the keystore, so the check depends only on the arguments passed in.
    val owner = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    // Encodes a public key in the same 04 plus padded X and Y hex form that walletIdentity
    // returns.
    fun point(key: java.security.PublicKey) = (key as java.security.interfaces.ECPublicKey).w.let { "04" + it.affineX.toString(16).padStart(64, '0') + it.affineY.toString(16).padStart(64, '0') }
    val signature = Base64.encodeToString(Signature.getInstance("SHA256withECDSA").run { initSign(owner.private); update("group-1".toByteArray()); sign() }, Base64.NO_WRAP)
    assertEquals(true, call("verifyOwnerSignature", "group-1", signature, point(owner.public)).value)
    assertEquals(false, call("verifyOwnerSignature", "group-2", signature, point(owner.public)).value)
    val stranger = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    assertEquals(false, call("verifyOwnerSignature", "group-1", signature, point(stranger.public)).value)
    // Every failing case resolves false instead of rejecting: another payload, another key, a
    // 70-byte all-zero signature, or a point without the 04 prefix.
    assertEquals(false, call("verifyOwnerSignature", "group-1", Base64.encodeToString(ByteArray(70), Base64.NO_WRAP), point(owner.public)).value)
    assertEquals(false, call("verifyOwnerSignature", "group-1", signature, point(owner.public).substring(2)).value)
  }

  @Test fun authenticateAnswersTheUser() {
    assertEquals(true, call("authenticate").also { ShadowApprovingPrompt.approve(); idle() }.value)
    // For authenticate a failed attempt resolves false, whereas for signWalletAction the call
    // stays pending.
    assertEquals(false, call("authenticate").also { ShadowApprovingPrompt.failOnce(); idle() }.value)
    // A cancel rejects with AUTH.
    assertRejected("AUTH", call("authenticate").also { ShadowApprovingPrompt.cancel(); idle() })
  }

  @Test fun deviceKeyVerifierKeepsItsLimits() {
    val key = walletKey()
    val text = json("TAG_CHAT_SEND_V1", key["id"], other)
    val signature = call("signChatAction", text).value as String
    // The verifier is called directly with the public key, the text and the Base64 signature.
    val verify = DeviceKeyVerifier()
    assertTrue(verify(key["publicKey"] as String, text, signature))
    assertFalse(verify(key["publicKey"] as String, text + " ", signature))
    // It also returns false for an 18,000-byte text made of 6,000 three-byte euro signs, and for a
    // 2,049-character key.
    assertFalse(verify(key["publicKey"] as String, "€".repeat(6_000), signature))
    assertFalse(verify("A".repeat(2049), text, signature))
  }
}
