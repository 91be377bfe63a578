/*
 * Exercises RingtoneModule from JS against Robolectric's AudioManager, Vibrator and
 * ShadowMediaPlayer. The @Before step registers media for the test tone and the default ringtone,
 * records every MediaPlayer created, and raises the ring volume. The tests check startRingtone's
 * answer in each ringer mode, what plays and vibrates, and what stopRingtone turns off. They also
 * cover the ringtone picker's round trip through an activity result, and its rejection when there
 * is no activity.
 */
package com.draderix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.VibratorManager
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RingtoneModuleTest {
  private val app: Context = RuntimeEnvironment.getApplication()
  private val audio = app.getSystemService(AudioManager::class.java)!!
  private val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
  private val players = mutableListOf<MediaPlayer>()
  private val tone = Uri.parse("content://media/internal/audio/media/7")

  /** The device's part: its ringtones exist and the ring volume is up. */
  @Before
  fun deviceMedia() {
    // MediaInfo(3000, 0) is a 3000 ms duration with no preparation delay. ShadowMediaPlayer fails
    // on sources it has no info for, so both URIs the module may play are registered.
    for (uri in listOf(tone, Settings.System.DEFAULT_RINGTONE_URI)) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(3000, 0))
    }
    // Every created player is kept, including stopped ones, which is why playing() filters.
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    // Ring volume 5 is nonzero, so normal mode is not muted by volume.
    audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
  }

  private fun playing() = players.filter { shadowOf(it).isReallyPlaying }

  /**
   * type is either a ringtone URI string or "system" for the default ringtone.
   */
  private fun start(type: String) = callJs("RingtoneModule", "startRingtone", type).value

  @Test
  fun silentModeDoesNothingAndVibrateModeOnlyVibrates() {
    // Silent mode must answer "silent" and neither vibrate nor play.
    audio.ringerMode = AudioManager.RINGER_MODE_SILENT
    assertEquals("silent", start(tone.toString()))
    assertFalse(vibrator.isVibrating)

    audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
    assertEquals("vibrate", start(tone.toString()))
    assertTrue(vibrator.isVibrating)
    // The pattern starts at once, then gives three 800 ms pulses with 400 ms gaps. A repeat index
    // of 0 loops the whole pattern until cancelled.
    assertEquals(listOf(0L, 800, 400, 800, 400, 800), vibrator.pattern.toList())
    assertEquals(0, vibrator.repeat)
    assertTrue(players.isEmpty())
  }

  @Test
  fun normalModePlaysTheRingtoneLoopingWithVibrationUntilStopped() {
    audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
    assertEquals("normal", start(tone.toString()))
    val player = playing().single()
    assertEquals(tone, shadowOf(player).sourceUri)
    assertTrue(player.isLooping)
    assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, shadowOf(player).audioAttributes.usage)
    assertTrue(vibrator.isVibrating)

    // Starting again with "system" must leave exactly one player running. single() fails if the
    // earlier tone were still playing.
    assertEquals("normal", start("system"))
    assertEquals(Settings.System.DEFAULT_RINGTONE_URI, shadowOf(playing().single()).sourceUri)

    // stopRingtone resolves true. Afterwards no player plays and the vibrator is off.
    assertEquals(true, callJs("RingtoneModule", "stopRingtone").value)
    assertTrue(playing().isEmpty())
    assertFalse(vibrator.isVibrating)
  }

  @Test
  fun pickerOpensFromTheActivityAndAnswersWithThePickOrNull() {
    // The picker is started for a result from the current activity, so one must be resumed first.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val picked = callJs("RingtoneModule", "openRingtonePicker", tone.toString())
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
    assertEquals(RingtoneManager.TYPE_RINGTONE, request.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1))
    // The URI passed from JS becomes EXTRA_RINGTONE_EXISTING_URI, so the picker opens on the
    // current choice.
    assertEquals(tone, request.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri::class.java))
    shadowOf(activity).receiveResult(
      request.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone),
    )
    // The title is the one Ringtone gives for media without a title column.
    assertEquals(mapOf("uri" to tone.toString(), "title" to "7"), (picked.value as ReadableMap).toHashMap())

    // With a null existing URI, a cancelled pick still answers: answered is true and the value is
    // null.
    val cancelled = callJs("RingtoneModule", "openRingtonePicker", null)
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertTrue(cancelled.answered)
    assertNull(cancelled.value)
  }

  @Test
  fun pickerRejectsWithoutAnActivity() {
    // No activity is built in this test, so the promise rejects with NO_ACTIVITY.
    assertEquals("NO_ACTIVITY", callJs("RingtoneModule", "openRingtonePicker", null).code)
  }
}
