package expo.modules.nearbybridge

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.math.BigDecimal
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

class NearbyBridgeModule : Module() {
  @Volatile private var appForeground = true
  @Volatile internal var nfcGeneration = 0
  internal val nfcReading = AtomicBoolean(false)
  internal var photoPending: Promise? = null
  internal var signing: Boolean = false
  internal var bluetoothPending: Promise? = null
  private val voice = TagVoice()

  private fun engine(): TagNearbyEngine =
    TagNearbyEngine.get(requireNotNull(appContext.reactContext)).apply {
      setSink { event, payload -> sendEvent(event, payload) }
    }

  private fun adminKey(): String {
    val alias = "tag.admin.identity.v1"
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (!store.containsAlias(alias)) {
      // setUserAuthenticationParameters needs API 30, so key creation stops here on older systems.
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

  private fun authorizeSignature(alias: String, json: String, promise: Promise, summaryOverride: String? = null, detailsOverride: String? = null) {
    val activity = appContext.currentActivity
    // Rejects at once when there is no activity to host the prompt or the system is below Android
    // 11, because the prompt and key rely on API 30 features.
    if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return promise.reject("SIGN_UNAVAILABLE", "Phone authentication is unavailable", null)
    activity.runOnUiThread {
      // Only one prompt may be open at a time. The flag is read and written on the UI thread, and
      // every callback clears it.
      if (signing) return@runOnUiThread promise.reject("SIGN_BUSY", "Finish the current authorization first", null)
      try {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key needs authentication for every use, so the signature is set up here and can only
        // sign after the prompt unlocks it through the CryptoObject.
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(store.getKey(alias, null) as PrivateKey) }
        val parts = JSONArray(json)
        val action = parts.getString(0)
        // Only these actions may be signed with the given key family
        val allowed = if (alias.startsWith("tag.admin")) setOf("TAG_ADMIN_SUPPLY_V1", "TAG_COMMUNITY_GAME_V1", "TAG_ADMIN_ISSUE_CANCEL_V1", "TAG_ADMIN_CAP_V1", "TAG_ADMIN_STATUS_V1", "TAG_OWNER_ENROLL_V1", "TAG_ADMIN_WALLET_ENROLL_V1", "TAG_AGENT_ENROLL_V1", "TAG_PHYSICAL_CASH_V1") else setOf("TAG_PHONE_START_V1", "TAG_PHONE_CONFIRM_V1", "TAG_BACKUP_ENROLL_V1", "TAG_OWNER_ENROLL_V1", "TAG_SPENDER_AUTHORIZATION_V1", "TAG_WALLET_ENROLL_V1", "TAG_CHAT_AUTH_V1", "TAG_CASH_HANDOVER_V1", "TAG_CASH_DISPUTE_V1", "TAG_KIOSK_CASHOUT_V1", "TAG_PHYSICAL_CASH_V1", "TAG_OFFLINE_SPEND_V1", "TAG_OFFLINE_RESERVE_REQ_V1", "TAG_OFFLINE_CLAIM_V1")
        // The payload is limited to 4096 UTF-8 bytes, and each key family may sign only its own
        // list of actions.
        require(json.toByteArray().size <= 4096 && action in allowed) { "Unsupported signing action" }
        // A community game payload must have exactly 6 fields, and its amount must be 100 to
        // 1,000,000 minor units.
        if (action == "TAG_COMMUNITY_GAME_V1") require(parts.length() == 6 && parts.getString(1) == "tag-reteller-ngn-v1" && parts.getString(2).matches(Regex("tag-[a-f0-9]{64}")) && parts.getString(3).matches(Regex("[a-f0-9]{64}")) && parts.getLong(4) in 100..1_000_000 && parts.getString(5).matches(Regex("group_[a-f0-9]{64}")))
        // The amount is in minor units, so 12345 is shown as "₦123.45". Other actions show a name
        // built from the action, so "TAG_CASH_HANDOVER_V1" becomes "Confirm cash handover".
        val default = if (action == "TAG_COMMUNITY_GAME_V1") "Reserve ₦${BigDecimal(parts.getLong(4)).movePointLeft(2).toPlainString()} for trivia prizes" else if (action == "TAG_ADMIN_SUPPLY_V1") "Issue ₦${BigDecimal(parts.getLong(4)).movePointLeft(2).toPlainString()} to ${parts.getString(3).take(30)}" else "Confirm ${action.removePrefix("TAG_").removeSuffix("_V1").lowercase().replace('_', ' ')}"
        // The flag is set only after validation passes, so earlier rejections leave it clear. The
        // catch below clears it if building the prompt throws.
        signing = true
        val builder = android.hardware.biometrics.BiometricPrompt.Builder(activity).setTitle(if (alias.startsWith("tag.admin")) "Authorize TAG admin action" else "Authorize TAG action").setSubtitle(summaryOverride ?: default).setAllowedAuthenticators(
            android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG or android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        if (detailsOverride != null) builder.setDescription(detailsOverride) else if (action == "TAG_ADMIN_SUPPLY_V1") builder.setDescription("Recipient: ${TagPaymentProtocol.publicTag(parts.getString(3))}\n${parts.getString(3)}")
        builder.build().authenticate(android.hardware.biometrics.BiometricPrompt.CryptoObject(signature), CancellationSignal(), activity.mainExecutor, object : android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) { signing = false; promise.reject("SIGN_CANCELLED", errString?.toString(), null) }
          override fun onAuthenticationFailed() { signing = false; promise.reject("SIGN_FAILED", "Authentication failed", null) }
          override fun onAuthenticationSucceeded(result: android.hardware.biometrics.BiometricPrompt.AuthenticationResult?) {
            signing = false
            try {
              val activeSignature = result?.cryptoObject?.signature
              // Signs exactly the JSON text that was checked above, as UTF-8 bytes.
              activeSignature?.update(json.toByteArray())
              promise.resolve(activeSignature?.sign()?.let { android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP) })
            } catch (error: Exception) { promise.reject("SIGN_FAILED", error.message, error) }
          }
        })
      } catch (error: Exception) { signing = false; promise.reject("SIGN_FAILED", error.message, error) }
    }
  }

  internal fun stopNfc() {
    nfcGeneration++; TagNfcRequest.clear()
    val activity = appContext.currentActivity ?: return
    activity.runOnUiThread {
      val adapter = NfcAdapter.getDefaultAdapter(activity)
      // Stopping is best effort. It must not fail when NFC is missing or the activity is no longer
      // in a valid state.
      try { adapter?.disableReaderMode(activity) } catch (_: Exception) {}
      try {
        // The preferred card emulation service is cleared only on devices that support host card
        // emulation.
        if (adapter != null && activity.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) CardEmulation.getInstance(adapter).unsetPreferredService(activity)
      } catch (_: Exception) {}
    }
  }

  private fun startNearby(name: String, identity: String, mode: String, promise: Promise) {
    if (!TagTransportPolicy.valid(mode) || !identity.matches(Regex("tag-[a-f0-9]{64}"))) return promise.reject("MODE", "Invalid nearby configuration", null)
    val context = requireNotNull(appContext.reactContext)
    // Called for its side effect: the engine's event sink is attached before the service starts
    // producing events.
    engine()
    Intent(context, TagNearbyService::class.java).putExtra("name", name.take(24)).putExtra("identity", identity).putExtra("mode", mode).also { intent ->
      try {
        // From Android O on, a service started from the background must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        promise.resolve(null)
      } catch (error: Exception) { promise.reject("SERVICE", "Open TAG to start nearby connections", error) }
    }
  }

}
