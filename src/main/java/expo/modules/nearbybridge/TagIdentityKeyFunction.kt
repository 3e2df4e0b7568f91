/*
 * Returns this device's wallet identity. On the first call it creates an EC P-256 signing key in
 * Android Keystore under a fixed alias, and later calls reuse that key. The id is tag- followed by
 * 64 hex characters of SHA-256 over the encoded public key. publicKey is that encoding in
 * unwrapped Base64. hardwareBacked tells whether the private key sits in secure hardware.
 */
package expo.modules.nearbybridge

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec

class TagIdentityKeyFunction : () -> Map<String, Any> {
  override fun invoke() : Map<String, Any> {
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val alias = "tag.wallet.identity.v1"
    // A key is generated only when the alias is absent, so the id stays the same across calls.
    if (!keyStore.containsAlias(alias)) {
      val generator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC,
        "AndroidKeyStore"
      )
      generator.initialize(
        KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
          .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .build()
      )
      generator.generateKeyPair()
    }
    val encoded = keyStore.getCertificate(alias).publicKey.encoded
    val privateKey = keyStore.getKey(alias, null)
    val hardwareBacked = try {
      KeyFactory.getInstance(
        privateKey.algorithm,
        "AndroidKeyStore"
      ).getKeySpec(privateKey, KeyInfo::class.java)
        .isInsideSecureHardware
    } catch (_: Exception) {
      // Any failure while reading KeyInfo is reported as not hardware-backed instead of being
      // thrown.
      false
    }
    val id = MessageDigest.getInstance("SHA-256")
      .digest(encoded)
      .joinToString("") { "%02x".format(it) }
    return mapOf(
      "id" to "tag-$id",
      "publicKey" to Base64.encodeToString(encoded, Base64.NO_WRAP),
      "hardwareBacked" to hardwareBacked
    )
  }
}
