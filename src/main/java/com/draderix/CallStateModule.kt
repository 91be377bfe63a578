package com.draderix

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * CallStateModule — JS marks the call it is handling, so QuikyFCMService skips a repeated push
 * for that call.
 */
class CallStateModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = "CallStateModule"

    companion object {
        /** Read by QuikyFCMService on its own thread, so writes are published at once. */
        @Volatile
        var activeCallId: String? = null
    }

    @ReactMethod
    fun setActiveCall(callId: String) {
        activeCallId = callId
    }

    @ReactMethod
    fun clearActiveCall() {
        activeCallId = null
    }
}
