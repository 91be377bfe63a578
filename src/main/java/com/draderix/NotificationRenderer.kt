/*
 * Posts incoming-call and message notifications, and cancels call notifications. Each show method
 * first registers the channels and derives a notification ID from the call or conversation ID
 * string. It then wraps Intents in PendingIntents keyed by that ID and posts through
 * NotificationManager. dismissCallNotification recomputes the ID from the call ID, so show and
 * dismiss must be given the identical string. A call notification carries a full-screen intent to
 * IncomingCallActivity, plus Accept and Decline actions that reopen MainActivity with extras
 * naming the action.
 */
package com.draderix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Creates the call and message notification channels and renders
 * call and message notifications.
 */
object NotificationRenderer {

    /**
     * A channel's sound and vibration cannot be changed after it is created, so changes to them
     * take effect only under a different channel ID.
     */
    const val CALL_CHANNEL = "quikychat_calls_v2"
    const val MESSAGE_CHANNEL = "quikychat_messages"
    const val CALL_NOTIFICATION_ID_BASE = 10000

    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // ── Call channel: IMPORTANCE_HIGH (heads-up) ──
        val callChannel = NotificationChannel(
            CALL_CHANNEL,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Incoming voice and video calls"
            setShowBadge(true)
            enableVibration(true)
            // In the platform's pattern format this means a 0 ms delay, then alternating 1000 ms
            // vibrate and 1000 ms pause.
            vibrationPattern = longArrayOf(0, 1000, 1000, 1000, 1000, 1000, 1000, 1000)
            setBypassDnd(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            val audioAttr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Plays the device's default ringtone, and the ringtone usage attribute makes the
            // system treat the sound as a ringtone rather than a plain notification sound.
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audioAttr)
        }
        nm.createNotificationChannel(callChannel)

        // ── Message channel: IMPORTANCE_DEFAULT ──
        val msgChannel = NotificationChannel(
            MESSAGE_CHANNEL,
            "Messages",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "New messages and chat updates"
            setShowBadge(true)
            enableVibration(true)
        }
        nm.createNotificationChannel(msgChannel)
    }

    /**
     * Show the full-screen incoming-call notification with
     * accept/decline actions.
     * Called from FCM and the RN bridge.
     */
    fun showCallNotification(
        context: Context,
        callerName: String,
        callerId: String,
        callId: String,
        isVideo: Boolean,
    ) {
        // Channels are registered on every call, so posting works even when nothing registered
        // them earlier, for example when a push arrives while no app UI has run.
        createChannels(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Masking with 0x0FFFFFFF clears the top four bits, so the ID is non-negative and below
        // 2^28. For example, a hashCode of -1 (0xFFFFFFFF) becomes 268435455. Distinct call IDs
        // can still map to the same value.
        val notifId = callId.hashCode() and 0x0FFFFFFF
        // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
        // code, so a repeated call for the same callId refreshes the caller details. Declaring
        // mutability is required from API 31.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Full-screen and content intent → IncomingCallActivity
        val fullScreenIntent = Intent(context, IncomingCallActivity::class.java).apply {
            // CLEAR_TOP brings an existing IncomingCallActivity forward instead of stacking
            // another copy.
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("incoming_call", true)
            putExtra("call_id", callId)
            putExtra("caller_id", callerId)
            putExtra("caller_name", callerName)
            putExtra("is_video", isVideo)
        }
        val fullScreenPI = PendingIntent.getActivity(
            context, notifId, fullScreenIntent, flags
        )

        // Accept → MainActivity so RN can handle the accept flow
        val acceptIntent = Intent(context, MainActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("incoming_call", true)
            putExtra("call_action", "accept")
            putExtra("call_id", callId)
            putExtra("caller_id", callerId)
            putExtra("caller_name", callerName)
            putExtra("is_video", isVideo)
        }
        // Request codes notifId, notifId + 1 and notifId + 2 keep the Accept and Decline
        // PendingIntents apart. Both target MainActivity and differ only in extras, so with one
        // code they would resolve to a single PendingIntent and overwrite each other's extras.
        val acceptPI = PendingIntent.getActivity(
            context, notifId + 1, acceptIntent, flags
        )

        // Decline → MainActivity so RN can handle the decline flow
        val declineIntent = Intent(context, MainActivity::class.java).apply {
            // This intent carries no is_video extra, so getLaunchIntentExtras returns no is_video
            // key after a decline.
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("incoming_call", true)
            putExtra("call_action", "decline")
            putExtra("call_id", callId)
            putExtra("caller_id", callerId)
            putExtra("caller_name", callerName)
        }
        val declinePI = PendingIntent.getActivity(
            context, notifId + 2, declineIntent, flags
        )

        val callType = if (isVideo) "Incoming video call" else "Incoming voice call"

        val notification = NotificationCompat.Builder(context, CALL_CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(callType)
            .setContentText(callerName)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(fullScreenPI, true)
            .setContentIntent(fullScreenPI)
            .addAction(
                android.R.drawable.sym_call_outgoing,
                "Accept",
                acceptPI,
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Decline",
                declinePI,
            )
            .build()

        nm.notify(notifId, notification)
    }

    fun showMessageNotification(context: Context, senderName: String, preview: String, conversationId: String) {
        createChannels(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same mask as call IDs, so each conversation has one notification and a new
        // message replaces the previous one. Call and message IDs share this range.
        val notifId = conversationId.hashCode() and 0x0FFFFFFF

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("conversation_id", conversationId)
        }
        val pi = PendingIntent.getActivity(
            context, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, MESSAGE_CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(senderName)
            .setContentText(preview)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        nm.notify(notifId, notification)
    }

    fun dismissCallNotification(context: Context, callId: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Must match the ID computation in showCallNotification exactly, or the cancel targets a
        // different notification.
        val notifId = callId.hashCode() and 0x0FFFFFFF
        nm.cancel(notifId)
    }
}
