/*
 * Runs the same claim checks and identity-key signing on a JSON-array claim, but delivers the
 * Base64 signature through a promise instead of a return value. After the size and header checks,
 * the keystore certificate's public key gives a SHA-256 key id and an uncompressed hex key. These,
 * selected claim fields and the current time pass through TagAutomaticClaimPolicy.validate, and
 * only then is the claim signed.
 */
package expo.modules.nearbybridge

import android.util.Base64

import expo.modules.kotlin.Promise

import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey

import org.json.JSONArray

internal class SignClaimWithPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(arguments: Array<Any?>, promise: Promise) {
    // The claim is the single argument; the promise carries the signature back.
    val claimJson = arguments[0] as String
    require(claimJson.toByteArray(Charsets.UTF_8).size <= 4096)
    val claim = JSONArray(claimJson)
    // The claim needs exactly nine elements with the fixed kind, version 1 and profile; any
    // mismatch throws IllegalArgumentException before the keystore is opened.
    require(
      claim.length() == 9 &&
        claim.getString(0) == "TAG_OFFLINE_CLAIM_V1" &&
        claim.getInt(1) == 1 &&
        claim.getString(2) == "tag-reteller-ngn-v1"
    )

    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val certificate = keyStore.getCertificate("tag.wallet.identity.v1")
    val publicKey = certificate.publicKey
    val keyId = "tag-" + MessageDigest.getInstance("SHA-256")
      .digest(publicKey.encoded)
      .joinToString("", transform = HexByteFormatter)
    val ecKey = publicKey as ECPublicKey
    val publicKeyHex = "04" +
      ecKey.w.affineX.toString(16).padStart(64, '0') +
      ecKey.w.affineY.toString(16).padStart(64, '0')
    val certificateHashes = claim.getJSONArray(6)

    TagAutomaticClaimPolicy.validate(
      kind = claim.getString(0),
      version = claim.getInt(1),
      profile = claim.getString(2),
      operation = claim.getString(4),
      direction = claim.getString(5),
      keyId = keyId,
      identityPublicKeyHex = publicKeyHex,
      nonce = claim.getString(7),
      timestampMillis = claim.getLong(8),
      currentTimeMillis = System.currentTimeMillis(),
      certificateHashes = List(certificateHashes.length()) { index ->
        certificateHashes.getString(index)
      }
    )

    val signature = Signature.getInstance("SHA256withECDSA").apply {
      initSign(keyStore.getKey("tag.wallet.identity.v1", null) as PrivateKey)
      update(claimJson.toByteArray(Charsets.UTF_8))
    }

    // A check that throws leaves invoke before this line, so the promise is resolved only once
    // validation and signing have both succeeded.
    promise.resolve(Base64.encodeToString(signature.sign(), Base64.NO_WRAP))
  }
}
