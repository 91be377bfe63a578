package com.draderix

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  @Test
  fun launcherStartsTheAppAndItsForegroundService() {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.buildActivity(
      MainActivity::class.java,
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    ).setup()

    assertEquals("QuikyChat", app.getString(R.string.app_name))
    val nm = app.getSystemService(NotificationManager::class.java)!!
    assertNotNull(nm.getNotificationChannel(NotificationModule.CALL_CHANNEL))
    assertNotNull(nm.getNotificationChannel(NotificationModule.MESSAGE_CHANNEL))
    for (name in listOf("NotificationHelper", "RingtoneModule", "CallStateModule", "TEEModule")) {
      assertNotNull(name, reactContext().getNativeModule(name))
    }

    val started = shadowOf(app).nextStartedService
    assertEquals(QuikyBackgroundService::class.java.name, started.component?.className)
    val service = Robolectric.buildService(QuikyBackgroundService::class.java, started).create().get()
    assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1))
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals(QuikyBackgroundService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
    assertEquals(QuikyBackgroundService.CHANNEL_ID, notification.channelId)
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
  }
}
