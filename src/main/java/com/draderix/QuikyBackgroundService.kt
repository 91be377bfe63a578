/*
 * Runs as a foreground service showing a low-importance ongoing notification, and registers its
 * channel before each startForeground call. START_STICKY asks the system to recreate the service
 * after it is killed. Every start command re-posts under the fixed ID 1001, so repeated starts
 * update one notification rather than adding more.
 */
package com.draderix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * QuikyBackgroundService — sticky foreground service with an ongoing
 * notification that keeps QuikyChat connected for incoming calls.
 */
class QuikyBackgroundService : Service() {

    companion object {
        const val CHANNEL_ID = "quikychat_bg"
        const val NOTIF_ID = 1001
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createChannel()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("QuikyChat")
            .setContentText("Connected — ready for incoming calls")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
        // When the service is launched through startForegroundService, this call must come
        // promptly or the system raises an error.
        startForeground(NOTIF_ID, notification)
        return START_STICKY
    }

    /**
     * Returning null refuses binding, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID, "Background Connection",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Keeps QuikyChat connected for calls"
            }
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ch)
        }
    }
}
