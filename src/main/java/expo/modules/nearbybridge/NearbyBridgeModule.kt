/*
 * Exposes the native side of the TAG app to JavaScript as an Expo module. It covers screen insets,
 * voice messages through one shared TagVoice, photo picking, NFC, Bluetooth, nearby peer
 * connections through TagNearbyEngine, and ECDSA signing of JSON actions with Android Keystore
 * keys. Several calls refuse to run while the app is in the background, which they check through
 * appForeground, kept current by the lifecycle hooks. photoPending and bluetoothPending each hold
 * one caller's promise until OnActivityResult delivers the matching request code. Signatures that
 * need the user's approval go through authorizeSignature, whose signing flag allows one biometric
 * prompt at a time. Every engine call first goes through engine(), so the event sink points at
 * this module before the engine is used.
 */
package expo.modules.nearbybridge

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.ViewGroup
import android.view.WindowInsets
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.math.BigDecimal
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class NearbyBridgeModule : Module() {
  @Volatile private var appForeground = true
  /**
   * Bumped by every stopNfc call and internal so the NFC helper classes of this module can compare
   * against it.
   */
  @Volatile internal var nfcGeneration = 0
  internal val nfcReading = AtomicBoolean(false)
  /**
   * Holds the promise of the one photo pick in flight; a non-null value makes a second
   * pickChatPhoto reject with PHOTO_BUSY until OnActivityResult for code 8126 clears it.
   */
  internal var photoPending: Promise? = null
  /**
   * True from just before a signing prompt opens until its error or success callback runs; read
   * and written on the UI thread inside authorizeSignature.
   */
  internal var signing: Boolean = false
  /**
   * Holds the promise of the one Bluetooth enable request in flight; cleared when the result for
   * code 8125 arrives.
   */
  internal var bluetoothPending: Promise? = null
  /**
   * One recorder and player shared by every voice function; the background and destroy hooks
   * cancel and stop it.
   */
  private val voice = TagVoice()

  override fun definition() = ModuleDefinition {
    Name("NearbyBridge")
    Events("onPeer", "onLost", "onInvitation", "onConnected", "onDisconnected", "onPacket", "onError", "onNfcRequest", "onNfcError")
    // Must touch views, so it hops to the UI thread. On API 31 and later it takes the top from the
    // status bars and the bottom from the navigation bars. On API 30 it uses the combined system
    // bars for both. Earlier versions, or a missing activity or root view, reject with
    // NO_ACTIVITY. Values are the Insets integers turned into doubles.
    AsyncFunction("getDisplayInsets") { promise: Promise ->
      appContext.currentActivity?.let { activity ->
        activity.runOnUiThread {
          // The first child of the content frame is null until the layout has been set, which
          // sends the call to the reject branch.
          val root = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && root != null) {
            val insets = root.rootWindowInsets
            promise.resolve(
              mapOf(
                "top" to insets.getInsets(WindowInsets.Type.statusBars()).top.toDouble(),
                "bottom" to insets.getInsets(WindowInsets.Type.navigationBars()).bottom.toDouble(),
              )
            )
          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && root != null) {
            val insets = root.rootWindowInsets.getInsets(WindowInsets.Type.systemBars())
            promise.resolve(mapOf("top" to insets.top.toDouble(), "bottom" to insets.bottom.toDouble()))
          } else promise.reject("NO_ACTIVITY", "Display not ready", null)
        }
      } ?: promise.reject("NO_ACTIVITY", "Display not ready", null)
    }

    // 16 random bytes become 32 lowercase hex characters. A Byte formatted with %02x is printed
    // unsigned, so -1 becomes "ff", not a sign.
    AsyncFunction("randomNonce") {
      ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }

    // The wallet id is "tag-" plus the SHA-256 hex of the encoded wallet public key, 68 characters
    // in all. The signing functions below compute the same id to check that a request belongs to
    // this phone. It fails if the alias has no certificate, since getCertificate then returns
    // null.
    AsyncFunction("chatIdentity") {
      val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
      val sha = MessageDigest.getInstance("SHA-256")
        .digest(store.getCertificate("tag.wallet.identity.v1").publicKey.encoded)
      "tag-${sha.joinToString("") { "%02x".format(it) }}"
    }

    Function("supportsCommunityVoice") { Build.VERSION.SDK_INT >= Build.VERSION_CODES.O }
    // Requires a visible activity and a granted RECORD_AUDIO permission. The thrown
    // IllegalArgumentException becomes the promise rejection with its message.
    AsyncFunction("startVoiceRecording") {
      if (!appForeground || appContext.currentActivity == null) throw IllegalArgumentException("Open TAG to record a voice message")
      val recordingContext = requireNotNull(appContext.reactContext)
      if (recordingContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) throw IllegalArgumentException("Allow microphone access to record a voice message")
      voice.start(recordingContext)
    }
    AsyncFunction("finishVoiceRecording") { voice.finish() }
    AsyncFunction("cancelVoiceRecording") { voice.cancel() }
    // Playback needs the app in the foreground, like recording; stopping, pausing and state
    // queries do not.
    AsyncFunction("playCommunityVoice") { digest: String, path: String ->
      if (!appForeground || appContext.currentActivity == null) throw IllegalArgumentException("Open TAG to play a voice message")
      voice.play(requireNotNull(appContext.reactContext), digest, path)
    }

    AsyncFunction("stopCommunityVoice") {
      voice.stop()
    }
    Function("supportsVoicePlaybackControls") { true }
    AsyncFunction("voicePlaybackState") { voice.state() }
    AsyncFunction("voiceRecordingLevel") { voice.level() }
    // Not gated on foreground, so pausing works from any state.
    AsyncFunction("pauseCommunityVoice") {
      voice.pause()
    }
    AsyncFunction("resumeCommunityVoice") {
      // A bare require throws with a generic message, so these rejections carry no user-facing
      // text.
      require(appForeground && appContext.currentActivity != null)
      voice.resume()
    }
    AsyncFunction("seekCommunityVoice") { milliseconds: Int ->
      require(appForeground && appContext.currentActivity != null)
      voice.seek(milliseconds)
    }

    AsyncFunction("setCommunityVoiceSpeed") { speed: Double ->
      require(appForeground && appContext.currentActivity != null)
      // The JavaScript double is narrowed to Float for TagVoice.rate.
      voice.rate(speed.toFloat())
    }

    // Only one pick may be open at a time. The result comes back through OnActivityResult under
    // request code 8126.
    AsyncFunction("pickChatPhoto") { promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null || !appForeground) promise.reject("PHOTO", "Open TAG to choose a photo", null)
      else if (photoPending != null) promise.reject("PHOTO_BUSY", "Finish choosing the current photo", null)
      else {
        // The promise is stored before the hop to the UI thread, so a second call arriving in
        // between already sees the busy state.
        photoPending = promise
        activity.runOnUiThread {
          val picker = Intent(MediaStore.ACTION_PICK_IMAGES)
          // The system photo picker is used when some activity handles it. Otherwise a chooser
          // over ACTION_GET_CONTENT opens, limited to openable image/jpeg items.
          if (picker.resolveActivity(activity.packageManager) != null) {
            // The max-items extra is applied on API 33 and later, capping the pick at one image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) picker.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1)
            activity.startActivityForResult(picker, 8126)
          } else {
            activity.startActivityForResult(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/jpeg"), "Choose a photo"), 8126)
          }
        }
      }
    }

    AsyncFunction("encryptChat") { identity: String, to: String, text: String ->
      TagChatCrypto.encrypt(identity, to, text)
    }

    AsyncFunction("decryptChat") { packet: String, path: String ->
      TagChatCrypto.decrypt(packet, path)
    }

    // Signs chat and nearby actions with the wallet key directly, with no user prompt. The action
    // is a JSON array of at most 14,000 UTF-8 bytes whose first element must be one of the listed
    // domains. The signature covers the exact UTF-8 bytes of the input string and is returned as
    // Base64 without line breaks.
    AsyncFunction("signChatAction") { action: String ->
      require(action.toByteArray().size <= 14_000)
      val chatAction = JSONArray(action)
      require(chatAction.getString(0) in setOf("TAG_NEARBY_IDENTITY_V1", "TAG_NEARBY_PROOF_V1", "TAG_NEARBY_CHAT_V1", "TAG_NEARBY_RECEIPT_V1", "TAG_CHAT_REGISTER_V1", "TAG_CHAT_SEND_V1", "TAG_CHAT_INBOX_V1", "TAG_CHAT_ACK_V1", "TAG_CHAT_LOOKUP_V1"))
      val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
      val sha = MessageDigest.getInstance("SHA-256")
        .digest(store.getCertificate("tag.wallet.identity.v1").publicKey.encoded)
      val sender = "tag-${sha.joinToString("") { "%02x".format(it) }}"
      // The recipient position depends on domain and array length. For example, a
      // TAG_NEARBY_RECEIPT_V1 array of 5 elements takes index 3. Any other shape gives an empty
      // recipient for the policy check.
      val recipient = when {
        chatAction.getString(0) == "TAG_NEARBY_IDENTITY_V1" && chatAction.length() == 8 -> chatAction.optString(2)
        chatAction.getString(0) == "TAG_NEARBY_PROOF_V1" && chatAction.length() == 6 -> chatAction.optString(2)
        chatAction.getString(0) == "TAG_NEARBY_RECEIPT_V1" && chatAction.length() == 5 -> chatAction.optString(3)
        chatAction.getString(0) == "TAG_CHAT_LOOKUP_V1" && chatAction.length() == 8 && chatAction.optString(2) == "nearby-features" -> chatAction.optString(3)
        else -> ""
      }
      // A lookup whose third element is nearby-features is checked under its own purpose name;
      // every other action uses its domain.
      val purpose = if (chatAction.getString(0) == "TAG_CHAT_LOOKUP_V1" && chatAction.optString(2) == "nearby-features") "TAG_NEARBY_FEATURES_V1" else chatAction.getString(0)
      val allowed = TagTransportPolicy.backgroundAction(purpose, chatAction.optString(1), recipient, sender)
      // Only a background call, or one with no activity, depends on the policy result; in the
      // foreground the action is signed regardless of allowed.
      if (!appForeground || appContext.currentActivity == null) require(allowed) { "Open TAG to start chat actions" }
      val signature = Signature.getInstance("SHA256withECDSA")
      signature.initSign(store.getKey("tag.wallet.identity.v1", null) as PrivateKey)
      signature.update(action.toByteArray())
      Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    Function("supportsFreeChallenges") { Build.VERSION.SDK_INT >= Build.VERSION_CODES.O }
    Function("supportsCommunityRoles") { Build.VERSION.SDK_INT >= Build.VERSION_CODES.O }
    Function("supportsBackgroundCommunityNotifications") { Build.VERSION.SDK_INT >= Build.VERSION_CODES.O }
    // Expects 7 elements: domain, network, wallet id, method, a JSON object of parameters, a
    // timestamp and a nonce. The background policy runs before the method list check, so a
    // background call can fail with the communities message even for an unknown method.
    AsyncFunction("signCommunityAction") { action: String ->
      require(action.toByteArray().size <= 10_000)
      val content = JSONArray(action)
      require(content.length() == 7 && content.getString(0) == "TAG_COMMUNITY_ACTION_V1" && content.getString(1) == "tag-reteller-ngn-v1")
      val actionContent = content.getJSONObject(4)
      val communityMethod = content.getString(3)
      // The policy sees the method, the notifications flag of the parameter object, and the set of
      // its key names.
      if (!appForeground || appContext.currentActivity == null) require(TagCommunityReadPolicy.backgroundAllowed(communityMethod, actionContent.optBoolean("notifications", false), actionContent.keys().asSequence().toSet())) { "Open TAG to use communities" }
      require(communityMethod in setOf("list", "view", "create-group", "join", "leave", "send", "remove-member", "set-member-role", "create-game", "answer", "cancel-request", "challenge-view", "challenge-create", "challenge-join", "challenge-cancel", "challenge-resolve"))
      // With the phone clock at 1,000,000 ms, timestamps from 940,000 to 1,060,000 pass. The nonce
      // must be exactly 64 lowercase hex characters.
      require(abs(System.currentTimeMillis() - content.getLong(5)) <= 60_000 && content.getString(6).matches(Regex("[a-f0-9]{64}")))
      val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
      val expectedWallet = "tag-${MessageDigest.getInstance("SHA-256").digest(store.getCertificate("tag.wallet.identity.v1").publicKey.encoded).joinToString("") { "%02x".format(it) }}"
      require(content.getString(2) == expectedWallet) { "Community wallet mismatch" }
      val signature = Signature.getInstance("SHA256withECDSA")
      signature.initSign(store.getKey("tag.wallet.identity.v1", null) as PrivateKey)
      signature.update(action.toByteArray())
      Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    // adminKey creates the admin key on first use, so this call can throw below API 30.
    AsyncFunction("getAdminIdentity") {
      val alias = adminKey()
      val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
      val key = store.getCertificate(alias).publicKey as ECPublicKey
      // The public point is written uncompressed: "04" then X and Y, each padded to 64 hex digits,
      // 130 characters in all. Padding is needed because BigInteger.toString(16) drops leading
      // zeros; an X whose top byte is 0x00 gives 62 digits without it.
      val point = "04${key.w.affineX.toString(16).padStart(64, '0')}${key.w.affineY.toString(16).padStart(64, '0')}"
      // hardwareBacked comes from KeyInfo; any failure reading it reports false.
      val hardware = try {
        val securityKey = store.getKey(alias, null)
        KeyFactory.getInstance(securityKey.algorithm, "AndroidKeyStore")
          .getKeySpec(securityKey, KeyInfo::class.java).isInsideSecureHardware
      } catch (_: Exception) { false }
      mapOf("publicKey" to point, "hardwareBacked" to hardware)
    }

    // Size and domain checks happen inside authorizeSignature, which allows only the admin action
    // list for this alias.
    AsyncFunction("signAdminAction") { action: String, promise: Promise ->
      try { authorizeSignature(adminKey(), action, promise) }
      catch (error: Exception) { promise.reject("ADMIN_KEY", error.message, error) }
    }

    // Three paths, chosen by the first element of a JSON array of at most 4096 bytes. Domains
    // approved by TagApprovalPolicy.quietWallet are signed at once without a prompt. The four
    // payment and offline domains are refused here and must use their own functions. Everything
    // else goes through the biometric prompt.
    AsyncFunction("signWalletAction") { action: String, promise: Promise ->
      try {
        require(action.toByteArray().size <= 4096)
        val domain = JSONArray(action).getString(0)
        if (TagApprovalPolicy.quietWallet(domain)) {
          val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
          val signature = Signature.getInstance("SHA256withECDSA")
          signature.initSign(store.getKey("tag.wallet.identity.v1", null) as PrivateKey)
          signature.update(action.toByteArray())
          promise.resolve(Base64.encodeToString(signature.sign(), Base64.NO_WRAP))
          return@AsyncFunction
        }
        if (domain in setOf("TAG_SPENDER_AUTHORIZATION_V1", "TAG_OFFLINE_SPEND_V1", "TAG_OFFLINE_RESERVE_REQ_V1", "TAG_OFFLINE_CLAIM_V1")) {
          promise.reject("PAYMENT_REVIEW", "Use native payment review to authorize a transfer", null)
          return@AsyncFunction
        }
        authorizeSignature("tag.wallet.identity.v1", action, promise)
      } catch (error: Exception) {
        promise.reject("WALLET_SIGN", error.message, error)
      }
    }

    // Takes a JSON object rather than an array. The signature covers a canonical string built by
    // TagPaymentProtocol.authorization, not the input. authorizeSignature parses what it signs as
    // a JSON array led by an allowed domain, so that string must have that form.
    AsyncFunction("signWalletPayment") { action: String, promise: Promise ->
      try {
        require(action.toByteArray().size <= 4096) { "Payment request is too large" }
        val content = JSONObject(action)
        val intent = content.getJSONObject("intent")
        val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        val expectedWallet = "tag-${MessageDigest.getInstance("SHA-256").digest(store.getCertificate("tag.wallet.identity.v1").publicKey.encoded).joinToString("") { "%02x".format(it) }}"
        // intent.from must be this phone's wallet id and the version field v must be 1.
        require(intent.getString("from") == expectedWallet && content.getInt("v") == 1) { "Payment does not belong to this phone" }
        // org.json hands back Integer or Long for whole numbers and Double for decimals, so 150.5
        // or "150" is rejected rather than rounded.
        fun paymentInteger(value: Any?): Long {
          require(value is Long || value is Int) { "Payment numbers must be integers" }
          return value.toLong()
        }
        val units = paymentInteger(intent.get("units"))
        val expiresAt = paymentInteger(content.get("expiresAt"))
        val now = System.currentTimeMillis()
        // With now at 1,000,000 ms, expiresAt must lie from 1,000,001 to 1,090,000, so an
        // authorization lasts at most 90 seconds.
        require(expiresAt > now && expiresAt <= now + 90_000) { "Payment authorization expired" }
        val inputsArray = intent.getJSONArray("inputs")
        val inputs = (0 until inputsArray.length()).map { inputsArray.getString(it) }
        val recipient = intent.getString("to")
        val canonical = TagPaymentProtocol.authorization(content.getString("network"), intent.getString("id"), expectedWallet, recipient, units, inputs, content.getString("nonce"), paymentInteger(content.get("minimumSequence")), expiresAt)
        authorizeSignature("tag.wallet.identity.v1", canonical, promise, "Send ₦${TagPaymentProtocol.amount(units)}", "Recipient: ${TagPaymentProtocol.publicTag(recipient)}\n$recipient")
      } catch (error: Exception) {
        promise.reject("PAYMENT_REVIEW", error.message, error)
      }
    }

    // Expects 9 elements. Index 3 is an amount from 1 to 10,000,000. Index 4 is from 1 up to that
    // amount, index 5 from 1 to 16, and index 6 from 60,000 to 86,400,000. These are followed by
    // the same one-minute timestamp window and 64-hex nonce as the other requests. The prompt
    // shows the amount formatted by TagPaymentProtocol.amount.
    AsyncFunction("signOfflineReserve") { action: String, promise: Promise ->
      try {
        require(action.toByteArray().size <= 4096)
        val content = JSONArray(action)
        require(content.length() == 9 && content.getString(0) == "TAG_OFFLINE_RESERVE_REQ_V1" && content.getString(1) == "tag-reteller-ngn-v1")
        val alias = "tag.wallet.identity.v1"
        val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        val wallet = "tag-${MessageDigest.getInstance("SHA-256").digest(store.getCertificate(alias).publicKey.encoded).joinToString("") { "%02x".format(it) }}"
        require(content.getString(2) == wallet)
        val amount = content.getLong(3)
        require(amount in 1..10_000_000)
        require(content.getLong(4) in 1..amount)
        require(content.getInt(5) in 1..16)
        require(content.getLong(6) in 60_000..86_400_000)
        require(abs(System.currentTimeMillis() - content.getLong(7)) <= 60_000 && content.getString(8).matches(Regex("[a-f0-9]{64}")))
        authorizeSignature(alias, action, promise, "Reserve ₦${TagPaymentProtocol.amount(amount)} offline", "Moves existing online funds into your offline purse. No new money is issued.")
      } catch (error: Exception) { promise.reject("OFFLINE_RESERVE_REVIEW", error.message, error) }
    }

    // Uses the same checks as signOfflineClaim but takes no caller promise. The function returns
    // as soon as the prompt is scheduled, and the outcome goes to the inner promise below.
    AsyncFunction("signOfflineClaimAutomatically") { request: String ->
      val alias = "tag.wallet.identity.v1"
      val content = JSONArray(request)
      require(request.toByteArray().size <= 4096 && content.length() == 9 && content.getString(0) == "TAG_OFFLINE_CLAIM_V1" && content.getInt(1) == 1 && content.getString(2) == "tag-reteller-ngn-v1")
      val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
      val publicKey = store.getCertificate(alias).publicKey
      val wallet = "tag-${MessageDigest.getInstance("SHA-256").digest(publicKey.encoded).joinToString("") { "%02x".format(it) }}"
      val point = "04${(publicKey as ECPublicKey).w.affineX.toString(16).padStart(64, '0')}${publicKey.w.affineY.toString(16).padStart(64, '0')}"
      // Both the wallet id and the raw public point must match this phone's key.
      require(content.getString(4) == wallet && content.getString(5) == point)
      require(content.getJSONArray(6).length() in 1..20 && content.getString(7).matches(Regex("[a-f0-9]{64}")) && abs(System.currentTimeMillis() - content.getLong(8)) <= 60_000)
      authorizeSignature(alias, request, object : Promise {
        // On success it records, in the TagWallet preferences, the key offline-claim-auth:<nonce>
        // with the request timestamp plus 86,400,000. A timestamp of 1,000,000 stores 87,400,000.
        // The signature itself is not kept.
        override fun resolve(value: Any?) {
          appContext.reactContext!!.getSharedPreferences("TagWallet", Context.MODE_PRIVATE).edit().putLong("offline-claim-auth:${content.getString(7)}", content.getLong(8) + 86_400_000).apply()
        }
        // A cancelled or failed prompt writes nothing.
        override fun reject(code: String, message: String?, cause: Throwable?) {}
      }, "Move offline funds online", "Claims only your signed offline outputs. Server reconciliation is required before they become available online.")
    }

    // Expects 9 elements: domain, version 1, network, then an element that is not checked, wallet
    // id, public point, a list of 1 to 20 items, a 64-hex nonce, and a timestamp within a minute
    // of now.
    AsyncFunction("signOfflineClaim") { action: String, promise: Promise ->
      try {
        require(action.toByteArray().size <= 4096)
        val content = JSONArray(action)
        require(content.length() == 9 && content.getString(0) == "TAG_OFFLINE_CLAIM_V1" && content.getInt(1) == 1 && content.getString(2) == "tag-reteller-ngn-v1")
        val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        val certificate = store.getCertificate("tag.wallet.identity.v1")
        val wallet = "tag-${MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded).joinToString("") { "%02x".format(it) }}"
        val key = certificate.publicKey as ECPublicKey
        val point = "04${key.w.affineX.toString(16).padStart(64, '0')}${key.w.affineY.toString(16).padStart(64, '0')}"
        require(content.getString(4) == wallet && content.getString(5) == point)
        require(content.getJSONArray(6).length() in 1..20)
        val nonce = content.getString(7)
        require(nonce.matches(Regex("[a-f0-9]{64}")) && abs(System.currentTimeMillis() - content.getLong(8)) <= 60_000)
        authorizeSignature("tag.wallet.identity.v1", action, promise, "Move offline funds online", "Claims only your signed offline outputs. Server reconciliation is required before they become available online.")
      } catch (error: Exception) { promise.reject("OFFLINE_CLAIM_REVIEW", error.message, error) }
    }

    // Expects 9 elements, with the wallet id at index 5, the public point at 6, a list of 1 to 20
    // items at 7, and 1 or 2 outputs at 8. Each output is a three-element array whose last element
    // is an integer amount. The prompt names the single output not paid to this wallet.
    AsyncFunction("signOfflinePayment") { action: String, promise: Promise ->
      try {
        require(action.toByteArray().size <= 4096) { "Offline payment is too large" }
        val content = JSONArray(action)
        require(content.length() == 9 && content.getString(0) == "TAG_OFFLINE_SPEND_V1" && content.getInt(1) == 1) { "Invalid offline authorization" }
        val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        val certificate = store.getCertificate("tag.wallet.identity.v1")
        val wallet = "tag-${MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded).joinToString("") { "%02x".format(it) }}"
        val key = certificate.publicKey as ECPublicKey
        val point = "04${key.w.affineX.toString(16).padStart(64, '0')}${key.w.affineY.toString(16).padStart(64, '0')}"
        require(content.getString(5) == wallet && content.getString(6) == point) { "Offline payment belongs to another wallet" }
        require(content.getJSONArray(7).length() in 1..20)
        val outputs = content.getJSONArray(8)
        require(outputs.length() in 1..2)
        var recipient = ""
        var amount = 0L
        for (index in 0 until outputs.length()) {
          val output = outputs.getJSONArray(index)
          // The integer test follows the same org.json rule as paymentInteger, so decimal amounts
          // fail.
          require(output.length() == 3 && output.get(2).let { it is Long || it is Int })
          val value = (output.get(2) as Number).toLong()
          require(value > 0 && value <= 100_000_000_000)
          // Outputs to the phone's own wallet are skipped. Exactly one other output must exist.
          // With outputs [["tag-ab…",x,500],[own,x,1500]] the recipient is tag-ab… and the amount
          // 500. Two foreign outputs fail the busy-recipient check. Only own outputs leave the
          // recipient empty, which fails the regex below.
          if (output.getString(0) != wallet) {
            require(recipient.isEmpty()) { "Only one offline recipient is allowed" }
            recipient = output.getString(0)
            amount = value
          }
        }
        require(recipient.matches(Regex("tag-[a-f0-9]{64}")) && amount > 0)
        authorizeSignature("tag.wallet.identity.v1", action, promise, "Send ₦${TagPaymentProtocol.amount(amount)} offline", "Recipient: ${TagPaymentProtocol.publicTag(recipient)}\nOffline reserve payment")
      } catch (error: Exception) {
        promise.reject("OFFLINE_PAYMENT_REVIEW", error.message, error)
      }
    }

    // walletExchangeEnabled is reported as true unconditionally. canReceive depends only on host
    // card emulation support, not on NFC being switched on.
    AsyncFunction("getNfcStatus") {
      val nfcContext = requireNotNull(appContext.reactContext)
      val adapter = NfcAdapter.getDefaultAdapter(nfcContext)
      mapOf(
        "supported" to (adapter != null),
        "enabled" to (adapter?.isEnabled == true),
        "walletExchangeEnabled" to true,
        "canReceive" to nfcContext.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
      )
    }

    // Needs an activity, NFC switched on and host card emulation. The payload must be 1 to 1,000
    // UTF-8 bytes. The rest runs on the UI thread in TagNfcReceiveRunnable, which gets this module
    // and the caller's promise.
    AsyncFunction("startNfcReceive") { payload: String, promise: Promise ->
      val activity = appContext.currentActivity
      val adapter = activity?.let(NfcAdapter::getDefaultAdapter)
      val data = payload.toByteArray()
      if (activity == null || adapter?.isEnabled != true || !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
        promise.reject("NFC_UNAVAILABLE", "NFC receiving is unavailable on this phone", null)
      } else if (data.size > 1_000 || data.isEmpty()) {
        promise.reject("NFC_REQUEST", "Invalid wallet request", null)
      } else {
        activity.runOnUiThread(TagNfcReceiveRunnable(this@NearbyBridgeModule, data, adapter, activity, promise))
      }
    }

    // Needs an activity and NFC switched on; reading is handed to NfcReaderRunnable on the UI
    // thread.
    AsyncFunction("startNfcRead") { promise: Promise ->
      val activity = appContext.currentActivity
      val adapter = activity?.let(NfcAdapter::getDefaultAdapter)
      if (activity == null || adapter?.isEnabled != true) promise.reject("NFC_UNAVAILABLE", "Turn on NFC to read a TAG wallet request", null)
      else activity.runOnUiThread(NfcReaderRunnable(this@NearbyBridgeModule, adapter, activity, promise))
    }

    Function("stopNfc") { stopNfc() }

    OnActivityEntersForeground { appForeground = true }
    // Leaving the foreground cancels any recording, stops playback and shuts NFC down, in that
    // order.
    OnActivityEntersBackground { appForeground = false; voice.cancel(); voice.stop(); stopNfc() }
    OnActivityDestroys { stopNfc() }

    // True only on API 26 and later with telephony hardware.
    AsyncFunction("supportsSimLookup") {
      val androidContext = requireNotNull(appContext.reactContext)
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && androidContext.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    // Resolves true when Bluetooth is already on, and false when there is no adapter or no
    // activity. Otherwise it opens the system enable dialog, whose answer comes back under request
    // code 8125. A second request while one is open rejects with BUSY.
    AsyncFunction("ensureBluetooth") { promise: Promise ->
      val androidContext = requireNotNull(appContext.reactContext)
      val adapter = (androidContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
      val activity = appContext.currentActivity
      when {
        adapter?.isEnabled == true -> promise.resolve(true)
        adapter == null || activity == null -> promise.resolve(false)
        bluetoothPending != null -> promise.reject("BUSY", "Bluetooth confirmation is already open", null)
        else -> {
          bluetoothPending = promise
          activity.runOnUiThread { activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 8125) }
        }
      }
    }

    // 8126 is the photo picker request, 8125 the Bluetooth enable request
    OnActivityResult { _, result ->
      if (result.requestCode == 8126) {
        // The pending promise is taken and cleared first, so a new pick can start while the image
        // is still being read. Reading runs on a new thread through PhotoReadRunnable. A cancelled
        // pick, or one with no URI, resolves null.
        val pending = photoPending; photoPending = null
        val selected = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && selected != null) {
          val androidContext = appContext.reactContext
          Thread(PhotoReadRunnable(pending, androidContext, selected)).start()
        } else pending?.resolve(null)
      }
      // Resolves true only when the user allowed Bluetooth, then frees the slot.
      if (result.requestCode == 8125) { bluetoothPending?.resolve(result.resultCode == Activity.RESULT_OK); bluetoothPending = null }
    }

    // The plain start uses mode auto.
    AsyncFunction("start") { name: String, identity: String, promise: Promise ->
      startNearby(name, identity, "auto", promise)
    }

    AsyncFunction("startWithMode") { name: String, identity: String, mode: String, promise: Promise ->
      startNearby(name, identity, mode, promise)
    }

    AsyncFunction("wifiEnabled") {
      val wifiContext = requireNotNull(appContext.reactContext)
      // The Wi-Fi manager is fetched from the application context rather than the activity.
      val manager = wifiContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      manager.isWifiEnabled
    }

    AsyncFunction("prepareAlertChannels") {
      TagAlertChannels.prepare(requireNotNull(appContext.reactContext))
    }

    // On API 33 and later it returns denied without starting anything unless notification
    // permission is granted. Otherwise it starts TagNearbyService as a foreground service and
    // returns granted.
    AsyncFunction("backgroundDiscovery") {
      appContext.reactContext.let { androidContext ->
        androidContext ?: throw IllegalArgumentException("No context")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && androidContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return@AsyncFunction "denied"
        androidContext.startForegroundService(Intent(androidContext, TagNearbyService::class.java))
        "granted"
      }
    }

    // engine() reattaches the event sink before the engine checks the payload.
    AsyncFunction("verifiedNearby") { payload: String -> engine().verified(payload) }
    AsyncFunction("confirmNearbyIdentity") { payload: String, alias: String -> engine().verified(payload, alias) }
    // x963 parses the whole point, its leading 04 included, as byte pairs.
    AsyncFunction("verifyOwnerSignature") { payload: String, signature: String, publicKey: String ->
      fun x963(value: String) = value.chunked(2).map { it.toUByte(16).toByte() }.toByteArray()
      // TagAccessPolicy.groupVerified receives the payload, the decoded signature, the decoded
      // owner point and a verifier callback. The callback takes a hex point, so x963 parses it
      // again inside. For example, "04ab" gives the bytes 0x04 and 0xab.
      TagAccessPolicy.groupVerified(
        payload,
        Base64.decode(signature, Base64.DEFAULT),
        x963(publicKey)
      ) { data, signed, key ->
        val spki = x963(key).let {
          // A fixed header is joined in front of the raw point so X509EncodedKeySpec can parse it
          // as an encoded public key.
          byteArrayOf(0x30, 0x59, 0x30, 0x13, 0x06, 7, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 2, 1,
            0x06, 8, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 3, 1, 7, 3, 0x42, 0) + it
        }
        // The callback's result is the Boolean from Signature.verify over the data and the signed
        // bytes.
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)).let { owner ->
          Signature.getInstance("SHA256withECDSA").run {
            initVerify(owner)
            update(data)
            verify(signed)
          }
        }
      }
    }
    // Returns the wallet public point as 130 hex characters. Unlike adminKey it never creates a
    // key and throws when the alias is absent.
    AsyncFunction("walletIdentity") {
      val alias = "tag.wallet.identity.v1"
      val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
      if (!store.containsAlias(alias)) throw IllegalArgumentException("No wallet identity")
      val point = (store.getCertificate(alias).publicKey as ECPublicKey).w
      "04${point.affineX.toString(16).padStart(64, '0')}${point.affineY.toString(16).padStart(64, '0')}"
    }
    // Requires API 30 and an activity, and allows only the device PIN, pattern or password. A
    // recognised credential resolves true. An unrecognised attempt resolves false. An error or
    // cancellation rejects with AUTH.
    AsyncFunction("authenticate") { promise: Promise ->
      val screen = appContext.currentActivity
      if (screen == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) promise.reject("UNAVAILABLE", "Phone lock is unavailable on this device", null)
      else screen.runOnUiThread {
        try {
          val prompt = BiometricPrompt.Builder(screen)
            .setTitle("Open TAG")
            .setSubtitle("Verify your identity")
            .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build()
          prompt.authenticate(
            CancellationSignal(),
            screen.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
              override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) { promise.resolve(true) }
              override fun onAuthenticationFailed() { promise.resolve(false) }
              override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) { promise.reject("AUTH", errString?.toString() ?: "Verification failed", null) }
            }
          )
        } catch (error: Exception) { promise.reject("AUTH", error.message, error) }
      }
    }
    // On API 33 and later the number comes from SubscriptionManager for the default subscription.
    // Earlier versions read line1Number, giving an empty string when it is null.
    AsyncFunction("getPhoneNumber") {
      val androidContext = requireNotNull(appContext.reactContext)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val subscription = androidContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        subscription.getPhoneNumber(SubscriptionManager.getDefaultSubscriptionId())
      } else {
        @Suppress("DEPRECATION")
        ((androidContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number ?: "")
      }
    }
    // The second string argument is ignored; the engine settles the promise through the resolve
    // and error wrappers.
    AsyncFunction("connect") { address: String, _: String, promise: Promise ->
      engine().connect(address, ConnectResolveAction(promise), ConnectErrorHandler(promise))
    }

    AsyncFunction("disconnectPeer") { address: String -> engine().disconnect(address) }

    AsyncFunction("accept") { address: String, promise: Promise ->
      engine().accept(address, AcceptResolveAction(promise), AcceptErrorHandler(promise))
    }

    Function("reject") { address: String -> engine().reject(address) }

    AsyncFunction("send") { address: String, message: String, promise: Promise ->
      engine().send(address, message, ResolveNullAction(promise), SendFailureHandler(promise))
    }

    // Does nothing when there is no React context; otherwise it stops the engine, then the
    // service.
    Function("stop") {
      appContext.reactContext?.let {
        TagNearbyEngine.get(it).stop()
        it.stopService(Intent(it, TagNearbyService::class.java))
      }
    }

    // Voice is cancelled and stopped as on backgrounding. The sink is set to null before the
    // engine stops, so the engine no longer holds this module's sendEvent.
    OnDestroy {
      voice.cancel()
      voice.stop()
      appContext.reactContext?.let {
        TagNearbyEngine.get(it).sink = null
        TagNearbyEngine.get(it).stop()
        it.stopService(Intent(it, TagNearbyService::class.java))
      }
      stopNfc()
    }
  }

  /**
   * TagNearbyEngine.get gives the engine for the context. Each call reinstalls the sink, so
   * whichever module instance called last receives the engine events.
   */
  private fun engine(): TagNearbyEngine =
    TagNearbyEngine.get(requireNotNull(appContext.reactContext)).apply {
      sink = { event, payload -> sendEvent(event, payload) }
    }

  /**
   * Creates the admin key on first use: an EC secp256r1 key in the Android Keystore, for signing
   * with SHA-256. Timeout 0 in setUserAuthenticationParameters means every single use needs strong
   * biometrics or the device credential, so this key can sign only through a BiometricPrompt
   * CryptoObject. Creation needs API 30, which that call requires.
   */
  private fun adminKey(): String {
    val alias = "tag.admin.identity.v1"
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (!store.containsAlias(alias)) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) throw IllegalStateException("Android 11 or later is required for admin signing")
      KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
        initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
          .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .setUserAuthenticationRequired(true)
          .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
          .build())
      }.generateKeyPair()
    }
    return alias
  }

  /**
   * Runs the approval prompt and signs on success. It initialises the signature and checks the
   * action before anything is shown. The json must be a JSON array of at most 4096 bytes whose
   * first element is in the list for the key family chosen by the alias prefix. The summary and
   * details override the generated subtitle and description. The promise settles with the Base64
   * signature, SIGN_CANCELLED, SIGN_BUSY or SIGN_FAILED.
   */
  private fun authorizeSignature(alias: String, json: String, promise: Promise, summaryOverride: String? = null, detailsOverride: String? = null) {
    val activity = appContext.currentActivity
    // return here only ends the method; reject returns Unit.
    if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return promise.reject("SIGN_UNAVAILABLE", "Phone authentication is unavailable", null)
    activity.runOnUiThread {
      // Both the busy check and the later set run on the main thread, so two requests cannot both
      // pass it.
      if (signing) return@runOnUiThread promise.reject("SIGN_BUSY", "Finish the current authorization first", null)
      try {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // initSign runs before the prompt. A missing key or a wrong key type throws here and lands
        // in the catch as SIGN_FAILED.
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(store.getKey(alias, null) as PrivateKey) }
        val parts = JSONArray(json)
        val action = parts.getString(0)
        // Only these actions may be signed with the given key family
        val allowed = if (alias.startsWith("tag.admin")) setOf("TAG_ADMIN_SUPPLY_V1", "TAG_COMMUNITY_GAME_V1", "TAG_ADMIN_ISSUE_CANCEL_V1", "TAG_ADMIN_CAP_V1", "TAG_ADMIN_STATUS_V1", "TAG_OWNER_ENROLL_V1", "TAG_ADMIN_WALLET_ENROLL_V1", "TAG_AGENT_ENROLL_V1", "TAG_PHYSICAL_CASH_V1") else setOf("TAG_PHONE_START_V1", "TAG_PHONE_CONFIRM_V1", "TAG_BACKUP_ENROLL_V1", "TAG_OWNER_ENROLL_V1", "TAG_SPENDER_AUTHORIZATION_V1", "TAG_WALLET_ENROLL_V1", "TAG_CHAT_AUTH_V1", "TAG_CASH_HANDOVER_V1", "TAG_CASH_DISPUTE_V1", "TAG_KIOSK_CASHOUT_V1", "TAG_PHYSICAL_CASH_V1", "TAG_OFFLINE_SPEND_V1", "TAG_OFFLINE_RESERVE_REQ_V1", "TAG_OFFLINE_CLAIM_V1")
        require(json.toByteArray().size <= 4096 && action in allowed) { "Unsupported signing action" }
        // A community game must have 6 elements: network, a tag- wallet id, a 64-hex value, an
        // amount from 100 to 1,000,000 and a group_ id.
        if (action == "TAG_COMMUNITY_GAME_V1") require(parts.length() == 6 && parts.getString(1) == "tag-reteller-ngn-v1" && parts.getString(2).matches(Regex("tag-[a-f0-9]{64}")) && parts.getString(3).matches(Regex("[a-f0-9]{64}")) && parts.getLong(4) in 100..1_000_000 && parts.getString(5).matches(Regex("group_[a-f0-9]{64}")))
        // Amounts are shown with two decimals: 2500 becomes "Reserve ₦25.00 for trivia prizes".
        // Other actions get a generic subtitle built from the domain, so TAG_CASH_HANDOVER_V1
        // reads "Confirm cash handover".
        val default = if (action == "TAG_COMMUNITY_GAME_V1") "Reserve ₦${BigDecimal(parts.getLong(4)).movePointLeft(2).toPlainString()} for trivia prizes" else if (action == "TAG_ADMIN_SUPPLY_V1") "Issue ₦${BigDecimal(parts.getLong(4)).movePointLeft(2).toPlainString()} to ${parts.getString(3).take(30)}" else "Confirm ${action.removePrefix("TAG_").removeSuffix("_V1").lowercase().replace('_', ' ')}"
        // Set only after every check passes; the catch below resets it if building or showing the
        // prompt throws.
        signing = true
        val builder = BiometricPrompt.Builder(activity).setTitle(if (alias.startsWith("tag.admin")) "Authorize TAG admin action" else "Authorize TAG action").setSubtitle(summaryOverride ?: default).setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        if (detailsOverride != null) builder.setDescription(detailsOverride) else if (action == "TAG_ADMIN_SUPPLY_V1") builder.setDescription("Recipient: ${TagPaymentProtocol.publicTag(parts.getString(3))}\n${parts.getString(3)}")
        // The CryptoObject is what lets an auth-per-use key sign. Only the Signature it returns
        // after success is unlocked.
        builder.build().authenticate(BiometricPrompt.CryptoObject(signature), CancellationSignal(), activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) { signing = false; promise.reject("SIGN_CANCELLED", errString?.toString(), null) }
          // An unrecognised attempt keeps the prompt open for a retry, so it settles nothing.
          override fun onAuthenticationFailed() {}
          override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
            signing = false
            try {
              val activeSignature = result?.cryptoObject?.signature
              // The same UTF-8 bytes that were validated are signed. If no crypto object comes
              // back, the promise resolves null.
              activeSignature?.update(json.toByteArray())
              promise.resolve(activeSignature?.sign()?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
            } catch (error: Exception) { promise.reject("SIGN_FAILED", error.message, error) }
          }
        })
      } catch (error: Exception) { signing = false; promise.reject("SIGN_FAILED", error.message, error) }
    }
  }

  /**
   * The generation bump and TagNfcRequest.clear happen even without an activity. Reader mode and
   * the preferred card emulation service can only be dropped on an activity's UI thread. Each
   * teardown step swallows its own exception, so one failing does not skip the other.
   */
  internal fun stopNfc() {
    nfcGeneration++; TagNfcRequest.clear()
    val activity = appContext.currentActivity ?: return
    activity.runOnUiThread {
      val adapter = NfcAdapter.getDefaultAdapter(activity)
      try { adapter?.disableReaderMode(activity) } catch (_: Exception) {}
      try {
        if (adapter != null && activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) CardEmulation.getInstance(adapter).unsetPreferredService(activity)
      } catch (_: Exception) {}
    }
  }

  /**
   * Rejects with MODE unless TagTransportPolicy accepts the mode and the identity is tag- plus 64
   * hex digits. engine() is called first so events reach this module once the service runs. The
   * name is cut to 24 characters. API 26 and later need startForegroundService. A refused start
   * rejects with SERVICE.
   */
  private fun startNearby(name: String, identity: String, mode: String, promise: Promise) {
    if (!TagTransportPolicy.valid(mode) || !identity.matches(Regex("tag-[a-f0-9]{64}"))) return promise.reject("MODE", "Invalid nearby configuration", null)
    val context = requireNotNull(appContext.reactContext)
    engine()
    Intent(context, TagNearbyService::class.java).putExtra("name", name.take(24)).putExtra("identity", identity).putExtra("mode", mode).also { intent ->
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        promise.resolve(null)
      } catch (error: Exception) { promise.reject("SERVICE", "Open TAG to start nearby connections", error) }
    }
  }

}
