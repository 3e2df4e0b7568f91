// Stand-in for the Android Keystore (the phone's secure hardware), which Robolectric lacks: a JCA
// provider named "AndroidKeyStore". Its KeyStore answers load, containsAlias, getCertificate and
// getKey; its EC KeyPairGenerator takes a KeyGenParameterSpec (alias and curve) and keeps a real
// software key pair in memory, so SHA256withECDSA and ECDH work with it. Tests and the example
// install it, as a phone has it; each install starts with an empty store, as a new phone does.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

object AndroidKeyStoreStandIn {
  private const val NAME = "AndroidKeyStore"
  private val entries = ConcurrentHashMap<String, Pair<KeyPair, Date>>()

  fun install() {
    entries.clear()
    Security.removeProvider(NAME)
    Security.addProvider(object : Provider(NAME, "1.0", "Software stand-in for the Android Keystore") {
      init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
          override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
          override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
      }
    })
  }

  /** Carries the public key of a stored pair, as the keystore's self-signed certificate does. */
  private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded
    override fun getPublicKey(): PublicKey = key
    override fun verify(key: PublicKey) = throw UnsupportedOperationException("The stand-in certificate carries only a public key")
    override fun verify(key: PublicKey, sigProvider: String) = verify(key)
    override fun toString() = "Certificate of an EC public key"
  }

  private class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first?.private
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.first?.public?.let(::PublicKeyCertificate)
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.second
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.first.public == cert.publicKey }?.key
    // Keys are made inside the keystore only, as on a phone.
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException("Generate keys with KeyPairGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException("Generate keys with KeyPairGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException("Generate keys with KeyPairGenerator")
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("The keystore is not exported")
  }

  private class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
    }

    override fun generateKeyPair(): KeyPair {
      val given = spec ?: throw IllegalStateException("Not initialized")
      val curve = given.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
      val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
      entries[given.keystoreAlias] = pair to Date()
      return pair
    }
  }
}
