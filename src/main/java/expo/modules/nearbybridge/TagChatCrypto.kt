/*
 * Seals chat text to a recipient's P-256 public key and opens messages sent to this device's
 * Android Keystore key. encrypt makes a fresh ephemeral key pair per message, runs ECDH against
 * the recipient, turns the secret into an AES-GCM key with HMAC-SHA256, and returns a four-field
 * JSON envelope. decrypt rebuilds the same key from the envelope's ephemeral point and the stored
 * private key. Public keys travel as 130-character lowercase hex points, written by point and
 * parsed by publicKey. Both sides must pass the same context string, since it feeds both the salt
 * and the authenticated data.
 */
package expo.modules.nearbybridge

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object TagChatCrypto {
  private const val alias = "tag.chat.encryption.v1"

  /**
   * Accepts only non-empty, even-length lowercase hex; "0aff" becomes the bytes 0x0a and 0xff.
   */
  private fun bytes(hex: String) =
    require(hex.length % 2 == 0 && hex.matches(Regex("[0-9a-f]+"))).let {
      hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

  private fun point(key: PublicKey): String {
    val ec = key as ECPublicKey
    // Each coordinate is left-padded to 64 hex digits (32 bytes), so the result is always 130
    // characters, which is what publicKey demands.
    val x = ec.w.affineX.toString(16).padStart(64, '0')
    val y = ec.w.affineY.toString(16).padStart(64, '0')
    return "04$x$y"
  }

  private fun publicKey(hex: String): PublicKey {
    require(hex.length == 130 && hex.startsWith("04"))
    return KeyFactory.getInstance("EC").generatePublic(
      X509EncodedKeySpec(
        bytes("3059301306072a8648ce3d020106082a8648ce3d030107034200$hex"),
      ),
    )
  }

  private fun store(): KeyStore {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      throw IllegalArgumentException("Encrypted internet chat requires Android 12 or later on this build")
    }
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // Generates the agreement key pair only on first use; later calls reuse the key stored under
    // alias.
    if (!keyStore.containsAlias(alias)) {
      KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
        initialize(KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_AGREE_KEY,
        ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).build())
        generateKeyPair()
      }
    }
    return keyStore
  }

  fun identity(): String = point(store().getCertificate(alias).publicKey)

  private fun derive(
    privateKey: PrivateKey,
    publicKey: PublicKey,
    context: String,
  ): ByteArray {
    val shared = KeyAgreement.getInstance("ECDH").run {
      init(privateKey)
      doPhase(publicKey, true)
      generateSecret()
    }
    // The extract step uses the SHA-256 of context as its salt, and a single expand block with
    // counter 1 yields a 32-byte AES key.
    val salt = MessageDigest.getInstance("SHA-256").digest(context.toByteArray())
    val prk = Mac.getInstance("HmacSHA256").run {
      init(SecretKeySpec(salt, "HmacSHA256"))
      doFinal(shared)
    }
    shared.fill(0)
    return Mac.getInstance("HmacSHA256").run {
      init(SecretKeySpec(prk, "HmacSHA256"))
      doFinal("TAG_CHAT_BOX_V1".toByteArray() + byteArrayOf(1))
    }.also { prk.fill(0) }
  }

  fun encrypt(recipient: String, text: String, context: String): String {
    // The 8,000-byte limit plus the 16-byte GCM tag gives the 8,016 ceiling that decrypt checks.
    require(text.isNotEmpty() && text.length <= 7_200 && text.toByteArray().size <= 8_000)
    require(context.toByteArray().size <= 1_000)
    val ephemeral = KeyPairGenerator.getInstance("EC").apply {
      initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()
    val key = derive(ephemeral.private, publicKey(recipient), context)
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    return try {
      val ciphertext = Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // A mismatched context on decrypt changes both the key and the AAD, so doFinal throws
        // there.
        updateAAD(context.toByteArray())
        doFinal(text.toByteArray())
      }
      JSONObject()
        .put("v", 1)
        .put("ephemeralPublicKey", point(ephemeral.public))
        .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
        .put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        .toString()
    } finally {
      key.fill(0)
    }
  }

  fun decrypt(raw: String, context: String): String {
    require(raw.toByteArray().size <= 12_000)
    require(context.toByteArray().size <= 1_000)
    val json = JSONObject(raw)
    // Exactly four fields are accepted, so an extra field causes the message to be rejected.
    require(json.length() == 4 && json.getInt("v") == 1)
    val iv = Base64.decode(json.getString("iv"), Base64.NO_WRAP)
    require(iv.size == 12)
    val ciphertext = Base64.decode(json.getString("ciphertext"), Base64.NO_WRAP)
    require(ciphertext.size in 17..8_016)
    val private = store().getKey(alias, null) as PrivateKey
    val key = derive(
      private,
      publicKey(json.getString("ephemeralPublicKey")),
      context,
    )
    return try {
      val plain = Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        updateAAD(context.toByteArray())
        doFinal(ciphertext)
      }
      String(plain).also { require(it.isNotEmpty() && it.length <= 7_200) }
    } finally {
      key.fill(0)
    }
  }
}
