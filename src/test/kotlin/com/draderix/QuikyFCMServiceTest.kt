/*
 * Each push is a raw Intent given to handleIntent, so every data key arrives as a String extra.
 * The tests cover token storage and call pushes: posting, fallbacks, missing ids and the skip for
 * the call JS marked active. They also cover call_cancel and message pushes, which keep one
 * notification per conversation. Notifications are found with posted().
 * CallStateModule.activeCallId is a static shared across tests, so @After clears it.
 */
package com.draderix

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pushes reach QuikyFCMService as the Firebase Messaging SDK receives them. */
@RunWith(RobolectricTestRunner::class)
class QuikyFCMServiceTest {
  private val app: Context = RuntimeEnvironment.getApplication()
  private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
  /**
   * JUnit makes a new instance for each test, so each test gets a freshly created service.
   */
  private val service = Robolectric.setupService(QuikyFCMService::class.java)

  /**
   * All values are Strings, so is_video is sent as text. "true" counts as video, while "yes" at
   * 400 gives a voice call.
   */
  private fun push(vararg data: Pair<String, String>) = service.handleIntent(
    Intent("com.google.android.c2dm.intent.RECEIVE").apply { data.forEach { putExtra(it.first, it.second) } }
  )

  private fun target(intent: android.app.PendingIntent): Intent = shadowOf(intent).savedIntent

  @After
  fun clearActiveCall() {
    // Without this, an id left active by one test would silently suppress a later test's call
    // push.
    CallStateModule.activeCallId = null
  }

  @Test
  fun newTokenIsKept() {
    // A NEW_TOKEN intent carries the token in the "token" extra. The test expects it stored under
    // KEY_TOKEN in the PREFS file.
    service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-123"))
    val prefs = app.getSharedPreferences(QuikyFCMService.PREFS, Context.MODE_PRIVATE)
    assertEquals("tok-123", prefs.getString(QuikyFCMService.KEY_TOKEN, null))
  }

  @Test
  fun callPushPostsTheIncomingCallNotification() {
    push("kind" to "call", "call_id" to "c1", "caller_id" to "u1", "caller_name" to "Ana", "is_video" to "true")
    val n = posted("c1")!!
    assertEquals("Incoming video call", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Ana", n.extras.getString(Notification.EXTRA_TEXT))
    // The full-screen intent must target IncomingCallActivity and carry the call id. The actions
    // must target MainActivity with call_action set.
    val screen = target(n.fullScreenIntent)
    assertEquals(IncomingCallActivity::class.java.name, screen.component?.className)
    assertEquals("c1", screen.getStringExtra("call_id"))
    assertEquals(listOf("Accept", "Decline"), n.actions.map { it.title.toString() })
    val (accept, decline) = n.actions.map { target(it.actionIntent) }
    assertEquals(MainActivity::class.java.name, accept.component?.className)
    assertEquals("accept", accept.getStringExtra("call_action"))
    assertEquals(MainActivity::class.java.name, decline.component?.className)
    assertEquals("decline", decline.getStringExtra("call_action"))
  }

  @Test
  fun callPushFallsBackToVoiceAndCallerIdAndNeedsBothIds() {
    // With no caller_name, the notification text falls back to caller_id ("u2").
    push("kind" to "call", "call_id" to "c2", "caller_id" to "u2", "is_video" to "yes")
    val n = posted("c2")!!
    assertEquals("Incoming voice call", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("u2", n.extras.getString(Notification.EXTRA_TEXT))

    // One push lacks call_id and the other lacks caller_id. Neither may post, so the count stays
    // at the single c2 notification.
    push("kind" to "call", "caller_id" to "u3")
    push("kind" to "call", "call_id" to "c4")
    assertNull(posted("c4"))
    assertEquals(1, nm.size())
  }

  @Test
  fun callPushForTheCallJsMarkedActiveIsSkipped() {
    // setActiveCall goes through the bridge and writes the static field that the service reads. A
    // push for that same id is dropped until the call is cleared.
    callJs("CallStateModule", "setActiveCall", "c5")
    push("kind" to "call", "call_id" to "c5", "caller_id" to "u5")
    assertNull(posted("c5"))

    callJs("CallStateModule", "clearActiveCall")
    push("kind" to "call", "call_id" to "c5", "caller_id" to "u5")
    assertNotNull(posted("c5"))
  }

  @Test
  fun callCancelRemovesTheCallNotification() {
    push("kind" to "call", "call_id" to "c6", "caller_id" to "u6")
    // A cancel needs only the kind and the call_id.
    push("kind" to "call_cancel", "call_id" to "c6")
    assertNull(posted("c6"))
  }

  @Test
  fun messagePushKeepsOneNotificationPerConversation() {
    // The two k1 pushes share a notification id, so the second replaces the first. That leaves 2
    // notifications, with k1 showing "again".
    push("kind" to "message", "conversation_id" to "k1", "sender_name" to "Bo", "preview" to "hi")
    push("kind" to "message", "conversation_id" to "k1", "sender_name" to "Bo", "preview" to "again")
    push("kind" to "message", "conversation_id" to "k2", "sender_name" to "Cy", "preview" to "yo")
    assertEquals(2, nm.size())
    val n = posted("k1")!!
    assertEquals("Bo", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("again", n.extras.getString(Notification.EXTRA_TEXT))
    val tap = target(n.contentIntent)
    assertEquals(MainActivity::class.java.name, tap.component?.className)
    assertEquals("k1", tap.getStringExtra("conversation_id"))
  }

  @Test
  fun messagePushFallsBackToFixedTextsAndOtherPushesPostNothing() {
    // A message without sender_name or preview uses the fixed texts asserted below.
    push("kind" to "message", "conversation_id" to "k3")
    val n = posted("k3")!!
    assertEquals("New message", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Encrypted message", n.extras.getString(Notification.EXTRA_TEXT))

    // A missing conversation_id, an unknown kind and a missing kind must each post nothing. The
    // count of 1 is k3 alone.
    push("kind" to "message", "sender_name" to "Bo", "preview" to "hi")
    push("kind" to "typing", "conversation_id" to "k4")
    push("conversation_id" to "k5")
    assertEquals(1, nm.size())
  }
}
