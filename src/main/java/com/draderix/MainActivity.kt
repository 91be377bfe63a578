package com.draderix

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.facebook.react.ReactActivity

/**
 * The React app's activity, opened by the launcher and by the Accept, Decline and message
 * notification intents.
 */
class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "QuikyChat"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContextCompat.startForegroundService(this, Intent(this, QuikyBackgroundService::class.java))
    }

    /**
     * NotificationRenderer's SINGLE_TOP intents land here while the activity is on top. They become
     * its intent so that NotificationHelper.getLaunchIntentExtras sees them.
     */
    override fun onNewIntent(intent: Intent) {
        setIntent(intent)
        super.onNewIntent(intent)
    }
}
