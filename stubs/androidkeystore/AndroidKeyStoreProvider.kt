/*
 * Stand-in for the Android Keystore, the device's secure hardware, which Robolectric lacks: a JCA
 * provider named AndroidKeyStore with software EC keys kept in memory. There is no StrongBox (asking
 * for it throws StrongBoxUnavailableException, as on a device without one) and KeyInfo says the key
 * is not inside secure hardware. On a phone the platform installs the provider at process start;
 * here the host calls install().
 */
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Software stand-in for the Android Keystore") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
    put("KeyFactory.EC", Factory::class.java.name)
  }

  private class Entry(val entry: KeyStore.PrivateKeyEntry, val info: KeyInfo)

  /** Carries the public key of a pair, as the device's self-signed certificate does. */
  class PublicKeyCertificate(private val key: PublicKey) : Certificate("PublicKey") {
    override fun getPublicKey(): PublicKey = key
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey) = unused()
    override fun verify(key: PublicKey, sigProvider: String) = unused()
    override fun toString(): String = "PublicKeyCertificate($key)"
  }

  /** Only what the app calls; the rest of the keystore's surface throws. */
  class Store : java.security.KeyStoreSpi() {
    /**
     * Any stream or password passed to load is ignored here. The Android Keystore accepts only
     * null for both.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
      entries[alias]?.entry
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.entry?.certificate
    /**
     * Reading a key through getKey, listing aliases, counting entries and deleting an entry all
     * throw in this stub. The Android Keystore supports each of these.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key = unused()
    override fun engineGetCertificateChain(alias: String): Array<Certificate> = unused()
    override fun engineGetCreationDate(alias: String): Date = unused()
    override fun engineIsKeyEntry(alias: String): Boolean = unused()
    override fun engineIsCertificateEntry(alias: String): Boolean = unused()
    override fun engineGetCertificateAlias(cert: Certificate): String = unused()
    override fun engineAliases(): java.util.Enumeration<String> = unused()
    override fun engineSize(): Int = unused()
    override fun engineDeleteEntry(alias: String) = unused()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unused()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unused()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unused()
  }

  class Generator : java.security.KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = unused()

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec
        ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
    }

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "not initialized" }
      if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("this device has no StrongBox")
      val pair = KeyPairGenerator.getInstance("EC").apply {
        initialize(spec.algorithmParameterSpec)
      }.generateKeyPair()
      // KeyInfo always reports a 256-bit key and software security level, whatever the spec asked.
      // The Android Keystore reports the generated key's real size and where it lives.
      val info = KeyInfo(
        spec.keystoreAlias, false, KeyProperties.ORIGIN_GENERATED, 256,
        spec.keyValidityStart, spec.keyValidityForOriginationEnd, spec.keyValidityForConsumptionEnd,
        spec.purposes, emptyArray(), emptyArray(), spec.digests, emptyArray(),
        spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds,
        spec.userAuthenticationType, false, spec.isUserAuthenticationValidWhileOnBody,
        spec.isUnlockedDeviceRequired, spec.isUserPresenceRequired,
        spec.isInvalidatedByBiometricEnrollment, spec.isUserConfirmationRequired,
        KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT,
      )
      entries[spec.keystoreAlias] =
        Entry(KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public))), info)
      return pair
    }
  }

  class Factory : java.security.KeyFactorySpi() {
    override fun <T : KeySpec?> engineGetKeySpec(key: Key?, keySpec: Class<T>?): T {
      val info = entries.values.firstOrNull { it.entry.privateKey == key }?.info
        ?: throw InvalidKeySpecException("not a key of this keystore")
      if (keySpec?.isAssignableFrom(KeyInfo::class.java) != true) {
        throw InvalidKeySpecException("only KeyInfo is given")
      }
      return keySpec.cast(info)
    }

    override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = unused()
    override fun engineGeneratePrivate(keySpec: KeySpec?): java.security.PrivateKey = unused()
    override fun engineTranslateKey(key: Key?): Key = unused()
  }

  companion object {
    const val NAME = "AndroidKeyStore"

    private fun unused(): Nothing = throw UnsupportedOperationException("not used by the app")
    private val entries = ConcurrentHashMap<String, Entry>()

    /** Puts this provider in place of any earlier one under the same name. */
    fun install() {
      Security.removeProvider(NAME)
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
