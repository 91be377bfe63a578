package com.draderix

import android.content.Intent
import androidkeystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start example, left out of the default test run. Under Robolectric it starts MainActivity as
 * the launcher does, then does React Native's part: each call in the calls property
 * ("Module.method arg ...", calls split by ';') goes to the module that the app registered, and
 * the promise's answer is printed.
 *
 *   mvn -q test -Dtest=StartExample -Dcalls='TEEModule.getPublicKey; NotificationHelper.canShowFullScreenIntent'
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    // The platform's part on a phone: the Android Keystore provider.
    AndroidKeyStoreProvider.install()
    Robolectric.buildActivity(
      MainActivity::class.java,
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    ).setup()
    for (call in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = call.split(' ').filter { it.isNotEmpty() }
      val (module, method) = words[0].split('.', limit = 2)
      println("$call -> ${callJs(module, method, *words.drop(1).toTypedArray())}")
    }
  }
}
