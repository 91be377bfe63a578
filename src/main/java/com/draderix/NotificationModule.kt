/*
 * Bridges JavaScript calls to notification work: the show and dismiss methods pass their
 * arguments, with the application context, to NotificationRenderer. The full-screen-intent methods
 * and the launch-extras methods talk to the platform directly and answer through a Promise.
 * JavaScript reads the extras a launch intent carried, such as those NotificationRenderer puts on
 * call intents, with getLaunchIntentExtras. It then wipes them with clearLaunchIntentExtras, so a
 * later read of the same activity intent finds none. The companion can also register two channels
 * of its own, separate from the ones NotificationRenderer registers.
 */
package com.draderix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * NotificationModule — RN bridge + channel creation.
 *
 * Rendering is delegated to NotificationRenderer.
 * This module exposes methods callable from JS and can create its own
 * notification channels.
 */
class NotificationModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    /**
     * JavaScript reaches this module by this name, which differs from the class name.
     */
    override fun getName(): String = "NotificationHelper"

    companion object {
        const val CALL_CHANNEL = "quikychat_calls"
        const val MESSAGE_CHANNEL = "quikychat_messages"

        /**
         * Registers the call and message channels on API 26 and later and does nothing on older
         * releases. Registering an existing channel ID again does not reset settings the user
         * changed, so this may be called more than once.
         */
        fun createChannels(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Calls channel
            val callCh = NotificationChannel(CALL_CHANNEL, "Incoming Calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "QuikyChat incoming call notifications"
                enableVibration(true)
                // Lets the full notification content show on a locked screen.
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(callCh)
            // Messages channel
            val msgCh = NotificationChannel(MESSAGE_CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "QuikyChat message notifications"
                enableVibration(true)
            }
            nm.createNotificationChannel(msgCh)
        }
    }

    /**
     * Returns nothing to JavaScript, so the caller gets no signal whether the notification was
     * posted.
     */
    @ReactMethod
    fun showCallNotification(callerName: String, callerId: String, callId: String, isVideo: Boolean) {
        NotificationRenderer.showCallNotification(
            ctx.applicationContext, callerName, callerId, callId, isVideo,
        )
    }

    @ReactMethod
    fun showMessageNotification(senderName: String, preview: String, conversationId: String) {
        NotificationRenderer.showMessageNotification(
            ctx.applicationContext, senderName, preview, conversationId,
        )
    }

    @ReactMethod
    fun dismissCallNotification(callId: String) {
        NotificationRenderer.dismissCallNotification(ctx.applicationContext, callId)
    }

    /**
     * Resolves a string rather than a boolean: "not_required" below API 34, otherwise "granted" or
     * "denied".
     */
    @ReactMethod
    fun canShowFullScreenIntent(promise: Promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            promise.resolve("not_required")
            return
        }
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The method is looked up by name at runtime. If the lookup or the call throws, the
            // catch below resolves "denied" rather than rejecting.
            val method = nm.javaClass.getMethod("canUseFullScreenIntent")
            val allowed = method.invoke(nm) as Boolean
            promise.resolve(if (allowed) "granted" else "denied")
        } catch (_: Exception) {
            promise.resolve("denied")
        }
    }

    @ReactMethod
    fun requestFullScreenIntentPermission(promise: Promise) {
        // Below API 34 this resolves true without opening anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            promise.resolve(true)
            return
        }
        try {
            // Opens the system settings page for this package's full-screen intent access.
            // NEW_TASK is needed because the start comes from an application context, not from an
            // activity.
            val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                data = Uri.parse("package:" + ctx.packageName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            ctx.startActivity(intent)
            // Resolves true once the settings screen is launched, not when the user grants access.
            // Call canShowFullScreenIntent afterwards to learn the outcome.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("FSI_REQUEST_FAILED", e.message ?: "unknown")
        }
    }

    /**
     * Return the intent extras from the launching activity's intent so the
     * JS layer can detect call-related launches on cold start.
     */
    @ReactMethod
    fun getLaunchIntentExtras(promise: Promise) {
        try {
            // Resolves an empty map when there is no current activity or its intent has no extras.
            val extras = currentActivity?.intent?.extras
            val map = Arguments.createMap()
            if (extras != null) {
                // Each key is copied only if present, so JavaScript can tell a missing key from a
                // false or empty value. These keys match the extras NotificationRenderer puts on
                // its call intents.
                if (extras.containsKey("incoming_call")) {
                    map.putBoolean("incoming_call", extras.getBoolean("incoming_call", false))
                }
                if (extras.containsKey("call_id")) {
                    map.putString("call_id", extras.getString("call_id", ""))
                }
                if (extras.containsKey("caller_id")) {
                    map.putString("caller_id", extras.getString("caller_id", ""))
                }
                if (extras.containsKey("caller_name")) {
                    map.putString("caller_name", extras.getString("caller_name", ""))
                }
                if (extras.containsKey("is_video")) {
                    map.putBoolean("is_video", extras.getBoolean("is_video", false))
                }
                if (extras.containsKey("call_action")) {
                    map.putString("call_action", extras.getString("call_action", ""))
                }
            }
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("INTENT_EXTRAS_FAILED", e.message ?: "unknown")
        }
    }

    /**
     * Clear the current activity's launch intent extras.
     */
    @ReactMethod
    fun clearLaunchIntentExtras(promise: Promise) {
        try {
            // With no current activity nothing is cleared, but the promise still resolves true.
            val activity = currentActivity
            if (activity != null) {
                // An empty Bundle drops every extra, so a later getLaunchIntentExtras on the same
                // intent returns an empty map. A throw resolves false rather than rejecting.
                activity.intent?.replaceExtras(Bundle())
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }
}
