package com.draderix

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

/**
 * The application: hands the app's packages to React Native and creates the notification
 * channels at start.
 */
class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(TEEPackage(), QuikyPackage())
    }

    override fun onCreate() {
        super.onCreate()
        NotificationModule.createChannels(this)
    }
}
