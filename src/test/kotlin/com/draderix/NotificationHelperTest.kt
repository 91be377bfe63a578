/*
 * Drives NotificationHelper only from the JS side through callJs. The first test checks that
 * JS-posted notifications land under the ids posted() derives, and that dismissing a call leaves a
 * message alone. The second installs a reflection Proxy as NotificationManager's static sService.
 * It answers canUseFullScreenIntent from a field, so the module's answer can be flipped between
 * denied and granted.
 */
package com.draderix

import android.app.INotificationManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {

  /**
   * The proxy lambda reads this on every call, so setting it at 329 changes the next answer
   * without installing a new proxy.
   */
  private var fullScreenIntentsAllowed = false

  /** The system's notification service, blank under Robolectric: it answers as the user set. */
  private fun systemNotificationService(service: Any?) =
    ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", service)

  /**
   * sService is static and outlives the test. Resetting it to null keeps the proxy from leaking
   * into later tests.
   */
  @After
  fun robolectricNotificationService() = systemNotificationService(null)

  private fun title(key: String): String? = posted(key)?.extras?.getString(Notification.EXTRA_TITLE)

  @Test
  fun jsPostsAndDismissesTheSameNotificationsAsPushes() {
    // callJs turns the last argument into a Boolean for the method's boolean parameter.
    callJs("NotificationHelper", "showCallNotification", "Ana", "u1", "c1", true)
    callJs("NotificationHelper", "showMessageNotification", "Bo", "hi", "k1")
    assertEquals("Incoming video call", title("c1"))
    assertEquals("Bo", title("k1"))

    callJs("NotificationHelper", "dismissCallNotification", "c1")
    assertNull(title("c1"))
    assertEquals("Bo", title("k1"))
  }

  @Test
  fun fullScreenIntentPermissionFollowsTheSystemAndOpensItsSettings() {
    // Only canUseFullScreenIntent is answered. Every other binder method gets null.
    systemNotificationService(
      Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INotificationManager::class.java)) { _, method, _ ->
        if (method.name == "canUseFullScreenIntent") fullScreenIntentsAllowed else null
      },
    )
    assertEquals("denied", callJs("NotificationHelper", "canShowFullScreenIntent").value)
    fullScreenIntentsAllowed = true
    assertEquals("granted", callJs("NotificationHelper", "canShowFullScreenIntent").value)

    // The request resolves true and starts the system settings screen from the application
    // context, which Robolectric records as the next started activity.
    assertEquals(true, callJs("NotificationHelper", "requestFullScreenIntentPermission").value)
    val opened: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened.action)
    assertEquals(Uri.parse("package:com.draderix"), opened.data)
  }
}
