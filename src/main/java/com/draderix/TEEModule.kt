/*
 * Gives JS one Android Keystore EC key pair for signing challenges and publishing its public key.
 * Every public method first calls ensureKeyExists. On first use, that creates a P-256 key under a
 * fixed alias, trying StrongBox first and then the regular hardware keystore. Each method then
 * reopens the keystore and fetches the entry by alias. Data crosses the bridge as base64 strings,
 * and each method rejects with its own error code.
 */
package com.draderix

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class TEEModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  companion object {
    /**
     * Every call uses this alias. The key is only created when the alias is missing, so the same
     * pair is reused on later calls.
     */
    private const val KEY_ALIAS        = "qugates_messenger_key"
    private const val PROVIDER         = "AndroidKeyStore"
    /**
     * Hashes with SHA-256 before ECDSA, matching the single digest the key allows in
     * tryGenerateKey.
     */
    private const val SIG_ALG          = "SHA256withECDSA"
  }

  override fun getName() = "TEEModule"

  /**
   * sign(nonceB64)
   *   nonceB64 - base64 encoded bytes to sign
   * Returns base64 encoded ECDSA signature.
   * The signature is produced by the Android Keystore
   * private key — it cannot be extracted, only used for signing.
   */
  @ReactMethod
  fun sign(nonceB64: String, promise: Promise) {
    try {
      ensureKeyExists()
      // AndroidKeyStore has no file or password, so load(null) is how it is opened.
      val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
      // If the alias held a different entry type, this cast would throw and the catch would reject
      // the promise.
      val entry = ks.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
      // The input is decoded with DEFAULT flags; the output below is encoded with NO_WRAP, so it
      // is a single line with no line breaks.
      val nonce = Base64.decode(nonceB64, Base64.DEFAULT)
      val sig = Signature.getInstance(SIG_ALG).apply {
        initSign(entry.privateKey)
        update(nonce)
      }.sign()
      // SHA256withECDSA produces a DER-encoded signature over the SHA-256 hash of the nonce bytes.
      promise.resolve(Base64.encodeToString(sig, Base64.NO_WRAP))
    } catch (e: Exception) {
      // When the exception has no message, a fixed text is sent instead.
      promise.reject("TEE_SIGN_ERROR", e.message ?: "Unknown signing error", e)
    }
  }

  /**
   * getPublicKey()
   * Returns base64 encoded SubjectPublicKeyInfo of the
   * hardware-backed key.
   */
  @ReactMethod
  fun getPublicKey(promise: Promise) {
    try {
      ensureKeyExists()
      val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
      // The public key comes from the certificate AndroidKeyStore stores with the key pair.
      // publicKey.encoded gives the X.509 encoding.
      val pub = ks.getCertificate(KEY_ALIAS).publicKey
      promise.resolve(Base64.encodeToString(pub.encoded, Base64.NO_WRAP))
    } catch (e: Exception) {
      promise.reject("TEE_PUBKEY_ERROR", e.message, e)
    }
  }

  /**
   * getKeyInfo()
   * Returns details about the hardware security: whether the key
   * is inside secure hardware, a StrongBox flag (always false), key algorithm.
   */
  @ReactMethod
  fun getKeyInfo(promise: Promise) {
    try {
      ensureKeyExists()
      val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
      val entry = ks.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
      // KeyInfo is obtained by asking the AndroidKeyStore KeyFactory to turn the private key into
      // that spec.
      val info = KeyFactory.getInstance(entry.privateKey.algorithm, PROVIDER)
        .getKeySpec(entry.privateKey, KeyInfo::class.java)
      val result = Arguments.createMap().apply {
        // True when the key lives in secure hardware rather than in software.
        putBoolean("insideSecureHardware", info.isInsideSecureHardware)
        putBoolean("strongBoxBacked", false)
        putString("keyAlgorithm", entry.privateKey.algorithm)
        putString("keyAlias", KEY_ALIAS)
      }
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("TEE_INFO_ERROR", e.message, e)
    }
  }

  // ── Private key generation ──────────────────────────────────

  private fun ensureKeyExists() {
    val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
    // Checking the alias first means existing keys are reused rather than overwritten.
    if (!ks.containsAlias(KEY_ALIAS)) {
      generateKey()
    }
  }

  /**
   * A null result only means StrongBox was unavailable. Any other generation error propagates to
   * the caller's catch and becomes a rejected promise.
   */
  private fun generateKey() {
    // Attempt 1: StrongBox
    if (tryGenerateKey(true) == null) {
      // Attempt 2: Fallback TEE-backed hardware keystore
      if (tryGenerateKey(false) == null) {
        throw KeyStoreException("Cannot generate key in any secure hardware")
      }
    }
  }

  private fun tryGenerateKey(strongBox: Boolean): KeyPair? {
    return try {
      // The key allows signing and verification with SHA-256 only. No user authentication is
      // required, so signing never waits for a lock-screen prompt.
      val builder = KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
      )
        .setAlgorithmParameterSpec(
          ECGenParameterSpec("secp256r1")
        )
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setUserAuthenticationRequired(false)
        .setInvalidatedByBiometricEnrollment(false)
      if (strongBox) {
        builder.setIsStrongBoxBacked(true)
      }
      val spec = builder.build()
      val kpg = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC, PROVIDER
      )
      kpg.initialize(spec)
      // Generating the pair also stores it in AndroidKeyStore under KEY_ALIAS. The returned
      // KeyPair only signals success to generateKey.
      kpg.generateKeyPair()
    } catch (e: StrongBoxUnavailableException) {
      null
    }
  }
}
