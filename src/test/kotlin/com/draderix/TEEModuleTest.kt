/*
 * Checks TEEModule against the software AndroidKeyStore installed before each test. getPublicKey
 * must give a Base64 X.509 EC key on a 256-bit field, and the same key on every call. A signature
 * from sign must verify as SHA256withECDSA under a separate provider. Bad Base64 input must reject
 * with TEE_SIGN_ERROR, and getKeyInfo must report where the key lives.
 */
package com.draderix

import android.util.Base64
import androidkeystore.AndroidKeyStoreProvider
import com.facebook.react.bridge.ReadableMap
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TEEModuleTest {

  /**
   * The provider's entries live in a static map, so a key made in one test can still be there in
   * the next.
   */
  @Before
  fun installKeystore() = AndroidKeyStoreProvider.install()

  private fun publicKey(): ECPublicKey {
    val encoded = Base64.decode(callJs("TEEModule", "getPublicKey").value as String, Base64.DEFAULT)
    return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded)) as ECPublicKey
  }

  @Test
  fun publicKeyIsOneP256Key() {
    val key = publicKey()
    assertEquals(256, key.params.curve.field.fieldSize)
    // An equal key on the second call shows it is reused, not regenerated.
    assertEquals(key, publicKey())
  }

  @Test
  fun signatureVerifiesWithThePublicKeyAndBadInputRejects() {
    val nonce = byteArrayOf(1, 2, 3, 42)
    val sig = callJs("TEEModule", "sign", Base64.encodeToString(nonce, Base64.NO_WRAP)).value as String
    // SunEC checks the signature independently of the keystore provider, with the same nonce bytes
    // that were signed.
    val verifier = Signature.getInstance("SHA256withECDSA", "SunEC").apply {
      initVerify(publicKey())
      update(nonce)
    }
    assertTrue(verifier.verify(Base64.decode(sig, Base64.DEFAULT)))

    assertEquals("TEE_SIGN_ERROR", callJs("TEEModule", "sign", "@@not base64@@").code)
  }

  @Test
  fun keyInfoTellsWhereTheKeyLives() {
    // These are the values expected when the stub's software KeyInfo is read: not in secure
    // hardware and not StrongBox.
    assertEquals(
      mapOf(
        "insideSecureHardware" to false, "strongBoxBacked" to false,
        "keyAlgorithm" to "EC", "keyAlias" to "qugates_messenger_key",
      ),
      (callJs("TEEModule", "getKeyInfo").value as ReadableMap).toHashMap(),
    )
  }
}
