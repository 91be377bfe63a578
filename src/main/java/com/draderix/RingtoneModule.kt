/*
 * Bridges incoming-call alerting to JS. startRingtone reads the ringer mode and picks one of three
 * behaviours: nothing, vibration only, or ringtone plus vibration. It then resolves the name of
 * the branch it took. The one active Ringtone is kept in a field, so stopRingtone and every new
 * start can end it and cancel the vibrator through stopRingtoneInternal. A separate flow opens the
 * system ringtone picker and parks its Promise in pickerPromise. onActivityResult then answers
 * that promise with the picked URI and a display title.
 */
package com.draderix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

/**
 * Custom ringtone + vibration for incoming calls.
 *
 * Plays the user-chosen ringtone URI through its own pipeline together with
 * a custom vibration pattern, falling back to the system default ringtone.
 *
 * Loop strategy:
 *  - Use Ringtone.setLooping(true) on API 28+. Older versions play once.
 *
 * Audio attributes:
 *  - USAGE_NOTIFICATION_RINGTONE + CONTENT_TYPE_SONIFICATION.
 *
 * Important API contract:
 *   startRingtone(): resolve("normal" | "vibrate" | "silent" | "fallback")
 *   stopRingtone():  resolve(true)
 */
class RingtoneModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  /**
   * Set only at the end of playRingtone, after play() has been called. stopRingtoneInternal clears
   * it, so at most one ringtone is tracked at a time.
   */
  private var ringtone: Ringtone? = null

  // ── Native picker (system intent) ────────────────────────────────────────
  // The system ringtone picker intent is launched via startActivityForResult
  // and the chosen URI is returned to JS.
  private var pickerPromise: Promise? = null

  init {
    // Registering here routes every activity result in the app to onActivityResult. That is why
    // onActivityResult filters on PICKER_REQUEST_CODE.
    reactContext.addActivityEventListener(this)
  }

  // Pre-built vibration pattern, the same across all devices.
  // Pattern format: [delay_ms, vibrate_ms, pause_ms, vibrate_ms, ...]
  private val vibrationPattern: LongArray = longArrayOf(0, 800, 400, 800, 400, 800)

  /**
   * JS reaches the module under this name.
   */
  override fun getName(): String = "RingtoneModule"

  // ────────────────────────────────────────────────────────────────────────
  // Public API
  // ────────────────────────────────────────────────────────────────────────

  @ReactMethod
  fun startRingtone(type: String, promise: Promise) {
    // type is forwarded to playRingtone as the URI string. It is either a ringtone URI or one of
    // the markers handled by resolveUri.
    try {
      // Stop any existing playback first to avoid layering audio.
      stopRingtoneInternal()

      val ctx = reactApplicationContext
      val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // SILENT, VIBRATE and NORMAL get their own branches. Any other value plays and vibrates like
      // NORMAL but resolves "fallback", so JS can tell the cases apart.
      when (audio.ringerMode) {
        AudioManager.RINGER_MODE_SILENT -> {
          // Silent mode: do absolutely nothing.
          promise.resolve("silent")
        }
        AudioManager.RINGER_MODE_VIBRATE -> {
          // Vibrate mode: vibrate only, no audio.
          startVibration(ctx)
          // If the device has no vibrator, startVibration returns early and nothing happens, but
          // the promise still resolves "vibrate".
          promise.resolve("vibrate")
        }
        AudioManager.RINGER_MODE_NORMAL -> {
          // Normal mode: play ringtone + vibrate.
          playRingtone(ctx, type)
          // playRingtone can end without playing anything when no Ringtone can be created.
          // Vibration still starts and the result is still "normal".
          startVibration(ctx)
          promise.resolve("normal")
        }
        else -> {
          playRingtone(ctx, type)
          startVibration(ctx)
          promise.resolve("fallback")
        }
      }
    } catch (e: Exception) {
      // e.message can be null; the exception itself is passed along for details.
      promise.reject("RINGTONE_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun stopRingtone(promise: Promise) {
    try {
      // Having nothing to stop is not an error: a null ringtone is skipped and cancel is still
      // sent, so the call resolves true.
      stopRingtoneInternal()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("RINGTONE_STOP_ERROR", e.message, e)
    }
  }

  /**
   * Open the system Android ringtone picker. JS receives a map containing
   * { uri: String, title: String } when the user picks one, or resolves null
   * if they cancelled.
   *
   * Note: currentUri, if set, is passed to the picker as the existing selection.
   */
  @ReactMethod
  fun openRingtonePicker(currentUri: String?, promise: Promise) {
    // currentActivity is null when no activity is attached. The picker must be started from an
    // activity, so the call rejects instead.
    val activity: Activity? = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity is null, cannot open picker")
      return
    }
    // Only one picker can be in flight; if a stale one exists, cancel it.
    pickerPromise?.let {
      // Any exception from rejecting the earlier promise is swallowed, so the new request still
      // goes ahead.
      try { it.reject("PICKER_SUPERSEDED", "A new picker was opened") } catch (_: Exception) {}
    }
    // Stored before launching because the answer arrives later, asynchronously, through
    // onActivityResult.
    pickerPromise = promise
    try {
      val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
      intent.putExtra(
        RingtoneManager.EXTRA_RINGTONE_TITLE,
        "Select call ringtone"
      )
      // The default entry lets the user pick the system default ringtone. Hiding the silent entry
      // means a successful pick returns an actual URI.
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
      // A null or empty currentUri opens the picker with nothing preselected.
      if (!currentUri.isNullOrEmpty()) {
        try {
          intent.putExtra(
            RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
            Uri.parse(currentUri)
          )
        } catch (_: Exception) { /* ignore parse error */ }
      }
      // The request code tags the result so onActivityResult can pick it out from other results.
      activity.startActivityForResult(intent, PICKER_REQUEST_CODE)
    } catch (e: Exception) {
      // Cleared on launch failure. Otherwise the rejected promise would stay stored, and the next
      // openRingtonePicker call would reject it a second time as superseded.
      pickerPromise = null
      promise.reject("PICKER_ERROR", e.message, e)
    }
  }

  override fun onActivityResult(
    activity: Activity?,
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    // Results with other request codes belong to other consumers and are left alone.
    if (requestCode != PICKER_REQUEST_CODE) return
    // If no promise is waiting, there is nobody to answer, so the result is dropped.
    val pending = pickerPromise ?: return
    // Cleared before resolving, so each request is answered once and a later picker call finds no
    // stale promise.
    pickerPromise = null

    if (resultCode != Activity.RESULT_OK || data == null) {
      // User cancelled — resolve null so JS knows to leave selection unchanged.
      pending.resolve(null)
      return
    }

    // API 33+ uses the typed getParcelableExtra overload; older versions use the untyped,
    // deprecated one.
    val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
    } else {
      @Suppress("DEPRECATION")
      data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
    }

    if (uri == null) {
      // System reported OK but no URI — treat as cancellation.
      pending.resolve(null)
      return
    }

    // Resolve a human-readable title for the UI.
    var title: String? = null
    try {
      // This Ringtone is created only to read its title and is never played; stop() then releases
      // the player that older platforms prepare for it.
      val ringtone = RingtoneManager.getRingtone(reactApplicationContext, uri)
      title = ringtone?.getTitle(reactApplicationContext)
      ringtone?.stop()
    } catch (_: Exception) { /* fall through with title null */ }

    val payload: WritableMap = Arguments.createMap()
    payload.putString("uri", uri.toString())
    // If the title lookup failed or gave null, a generic label is sent, so the map always carries
    // both keys.
    payload.putString("title", title ?: "Selected ringtone")
    pending.resolve(payload)
  }

  // Required by ActivityEventListener but unused for our purposes.
  override fun onNewIntent(intent: Intent) {}

  // ────────────────────────────────────────────────────────────────────────
  // Internal helpers
  // ────────────────────────────────────────────────────────────────────────

  /**
   * Resolve a URI string to an Android Uri. Empty, "system" and "custom"
   * map to the default ringtone, as does a URI that fails to parse.
   */
  private fun resolveUri(uri: String): Uri {
    // Example: "system" and "" both return the default ringtone URI. Any other string, such as a
    // content URI, is passed to Uri.parse, which falls back to the default only if it throws.
    if (uri.isEmpty() || uri == "system" || uri == "custom") {
      return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    }
    return try {
      Uri.parse(uri)
    } catch (_: Exception) {
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    }
  }

  /**
   * Create a Ringtone from the given URI and play it.
   *
   * API 28+: Use Ringtone.setLooping(true) so playback loops.
   * Below API 28 the ringtone plays once.
   */
  private fun playRingtone(ctx: Context, uriStr: String) {
    var rt: Ringtone? = null
    val uri = resolveUri(uriStr)
    try {
      rt = RingtoneManager.getRingtone(ctx, uri)
    } catch (_: Exception) { /* ignore */ }

    // The retry happens only when a specific URI was requested. For "", "system" or "custom", the
    // first attempt already used the default URI, so retrying would just repeat it.
    if (rt == null && uriStr.isNotEmpty() && uriStr != "system" && uriStr != "custom") {
      // URI couldn't be played.
      // Log and fall back to the system default ringtone so the user still
      // hears something rather than just vibration.
      Log.w("RingtoneModule", "URI failed to resolve, falling back to system default: $uriStr")
      try {
        rt = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
      } catch (_: Exception) {}
    }

    // If neither attempt produced a Ringtone, no audio plays and the field stays null. The caller
    // still starts vibration.
    if (rt == null) {
      return
    }

    // Audio attributes: CONTENT_TYPE_SONIFICATION + USAGE_NOTIFICATION_RINGTONE.
    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    // Set before play() so the sound uses the ringtone usage and sonification content type.
    rt.audioAttributes = attrs

    // Loop it on API 28+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // The isLooping setter only exists from API 28, which is why it is guarded.
      rt.isLooping = true
    }

    rt.play()
    // Kept so that a later stopRingtoneInternal can stop this instance.
    ringtone = rt
  }

  /** Get the phone vibrator, preferring API-31 VibratorManager. */
  private fun getVibrator(ctx: Context): Vibrator? {
    // The safe casts return null if the service is unavailable. startVibration and stopVibration
    // then do nothing.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
  }

  private fun startVibration(ctx: Context) {
    // Returns without error when there is no vibrator service or no hardware.
    val vibrator = getVibrator(ctx) ?: return
    if (!vibrator.hasVibrator()) return

    // Worked pattern: three 800 ms pulses separated by 400 ms gaps make a 3,200 ms cycle. With
    // repeat index 0 and a 0 ms first delay, the last pulse runs straight into the first pulse of
    // the next cycle.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // repeat=0 means it loops indefinitely from array start.
      vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern, 0))
    } else {
      // Below API 26 the long-array overload takes the same pattern and repeat index.
      @Suppress("DEPRECATION")
      vibrator.vibrate(vibrationPattern, 0)
    }
  }

  private fun stopVibration(ctx: Context) {
    try {
      // cancel is sent whether or not this module started the vibration. Errors are ignored so
      // they cannot break the ringtone stop.
      getVibrator(ctx)?.cancel()
    } catch (_: Exception) {}
  }

  /**
   * Runs at the start of startRingtone and from stopRingtone, so every start begins from a quiet
   * state.
   */
  private fun stopRingtoneInternal() {
    // Stop ringtone playback (Ringtone.play() — used for both loop and not).
    try {
      // stop() runs even after playback has ended, as it also releases the media player.
      ringtone?.stop()
    } catch (_: Exception) {
      // ignore
    } finally {
      // The field is cleared in finally even if stop threw, so the next call never revisits that
      // instance.
      ringtone = null
    }

    // Stop vibration
    stopVibration(reactApplicationContext)
  }

  companion object {
    // Arbitrary high code unlikely to collide with other consumers.
    private const val PICKER_REQUEST_CODE = 73901
  }
}
