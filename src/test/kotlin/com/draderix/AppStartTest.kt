/*
 * Launching MainActivity as the launcher does must leave both notification channels, the named
 * native modules and a sticky foreground QuikyBackgroundService in place. The other tests post a
 * real call notification through NotificationRenderer, unwrap the Intents inside its
 * PendingIntents, and start IncomingCallActivity or MainActivity with them. They then read back
 * what JS would see through NotificationHelper.getLaunchIntentExtras. Because every check goes
 * through the bridge with callJs, these tests also need the React context that starting the
 * activity brings up.
 */
package com.draderix

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  @Test
  fun launcherStartsTheAppAndItsForegroundService() {
    val app = RuntimeEnvironment.getApplication()
    // setup() runs create, start and resume. MainActivity.onCreate then calls
    // startForegroundService, which Robolectric only records, so the service is fetched at 171 and
    // built by hand at 173.
    Robolectric.buildActivity(
      MainActivity::class.java,
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    ).setup()

    assertEquals("QuikyChat", app.getString(R.string.app_name))
    val nm = app.getSystemService(NotificationManager::class.java)!!
    assertNotNull(nm.getNotificationChannel(NotificationModule.CALL_CHANNEL))
    assertNotNull(nm.getNotificationChannel(NotificationModule.MESSAGE_CHANNEL))
    // getNativeModule looks modules up by the name their getName returns, so renaming a module on
    // either side breaks this loop. The name doubles as the assertion message.
    for (name in listOf("NotificationHelper", "RingtoneModule", "CallStateModule", "TEEModule")) {
      assertNotNull(name, reactContext().getNativeModule(name))
    }

    val started = shadowOf(app).nextStartedService
    assertEquals(QuikyBackgroundService::class.java.name, started.component?.className)
    // Only create() runs here. onStartCommand is then called directly with startId 1 so that its
    // return value can be checked.
    val service = Robolectric.buildService(QuikyBackgroundService::class.java, started).create().get()
    assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1))
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals(QuikyBackgroundService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
    assertEquals(QuikyBackgroundService.CHANNEL_ID, notification.channelId)
    // The check is a bitmask test, so other flags on the notification do not matter.
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
  }

  /**
   * Returns the full-screen intent, then Accept, then Decline. Index 0 at 193 and the
   * destructuring at 203 depend on that order. savedIntent is the Intent that Robolectric keeps
   * inside each PendingIntent.
   */
  private fun callIntents(): List<Intent> {
    val app = RuntimeEnvironment.getApplication()
    NotificationRenderer.showCallNotification(app, "Ana", "u1", "c1", true)
    val n = posted("c1")!!
    return (listOf(n.fullScreenIntent) + n.actions.map { it.actionIntent }).map { shadowOf(it).savedIntent }
  }

  /**
   * The answer is cast to ReadableMap, so a rejection or a null resolve fails here with a cast
   * error rather than an assertion.
   */
  private fun launchExtras(): Map<String, Any?> =
    (callJs("NotificationHelper", "getLaunchIntentExtras").value as ReadableMap).toHashMap()

  @Test
  fun incomingCallScreenShowsOverTheLockScreenWithTheCallsExtras() {
    val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, callIntents()[0]).setup().get()
    assertTrue(shadowOf(screen).showWhenLocked && shadowOf(screen).turnScreenOn)
    assertEquals(
      mapOf("incoming_call" to true, "call_id" to "c1", "caller_id" to "u1", "caller_name" to "Ana", "is_video" to true),
      launchExtras(),
    )
  }

  @Test
  fun acceptAndDeclineReachJsColdAndWarmAndClearEmptiesThem() {
    val (_, accept, decline) = callIntents()
    // Cold path: the Accept intent starts MainActivity fresh.
    val main = Robolectric.buildActivity(MainActivity::class.java, accept).setup()
    assertEquals("accept", launchExtras()["call_action"])
    assertEquals(true, launchExtras()["is_video"])

    // Warm path: newIntent reaches onNewIntent, whose setIntent makes the Decline extras visible.
    // The expected map has no is_video, unlike Accept's at 206, so the Decline intent must not
    // carry that extra.
    main.newIntent(decline)
    assertEquals(
      mapOf("incoming_call" to true, "call_action" to "decline", "call_id" to "c1", "caller_id" to "u1", "caller_name" to "Ana"),
      launchExtras(),
    )

    // After clearing, the same getter must resolve an empty map, not null.
    assertEquals(true, callJs("NotificationHelper", "clearLaunchIntentExtras").value)
    assertEquals(emptyMap<String, Any?>(), launchExtras())
  }
}
