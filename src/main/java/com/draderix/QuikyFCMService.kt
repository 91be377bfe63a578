/*
 * Receives push messages and turns their data payloads into notification calls. It dispatches on
 * the "kind" field to show a call, cancel a call or show a message through NotificationRenderer.
 * Only the data map is read. New registration tokens are stored in private shared preferences
 * under KEY_TOKEN.
 */
package com.draderix

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class QuikyFCMService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Logs only the first 24 characters of the token.
        Log.i(TAG, "New FCM token: ${token.take(24)}...")
        // apply() writes to disk asynchronously, but in-process readers of these preferences see
        // the new value at once.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        Log.i(TAG, "FCM received, kind=${data["kind"]}")

        when (data["kind"]) {
            "call" -> {
                // When a required field is missing, handling ends silently and no notification is
                // shown.
                val callId = data["call_id"] ?: return

                // Skip a duplicate push for the call that is already active.
                if (CallStateModule.activeCallId == callId) {
                    Log.i(TAG, "Suppressing duplicate FCM call for active callId=$callId")
                    return
                }

                val callerId = data["caller_id"] ?: return
                // Falls back to the caller ID as the display name.
                val callerName = data["caller_name"] ?: callerId
                // Only the exact string "true" selects video. Values such as "True" or "1" give a
                // voice call.
                val isVideo = data["is_video"] == "true"
                NotificationRenderer.showCallNotification(
                    applicationContext, callerName, callerId, callId, isVideo,
                )
            }
            "call_cancel" -> {
                val callId = data["call_id"] ?: return
                NotificationRenderer.dismissCallNotification(applicationContext, callId)
            }
            "message" -> {
                val senderName = data["sender_name"] ?: "New message"
                val preview = data["preview"] ?: "Encrypted message"
                // Sender and preview have fallback texts, but conversation_id has none because it
                // keys the notification ID and the tap intent.
                val conversationId = data["conversation_id"] ?: return
                NotificationRenderer.showMessageNotification(
                    applicationContext, senderName, preview, conversationId,
                )
            }
            else -> {
                Log.w(TAG, "Unknown FCM kind: ${data["kind"]}")
            }
        }
    }

    companion object {
        private const val TAG = "QuikyFCMService"
        const val PREFS = "quiky_fcm_prefs"
        const val KEY_TOKEN = "fcm_token"
    }
}
