/*
 * Stand-in for react-android's ReactInstanceManager: builds the React context with the native
 * modules of every package, and hands it the host activity's lifecycle, results and new intents.
 * The JS runtime is not started.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ReactInstanceManager internal constructor(
  application: Application,
  packages: List<ReactPackage>,
) {
  private val reactContext = ReactApplicationContext(application).apply {
    registerNativeModules(packages.flatMap { it.createNativeModules(this) })
  }

  val currentReactContext: ReactContext? get() = reactContext

  fun onHostResume(activity: Activity?) = reactContext.onHostResume(activity)

  fun onHostDestroy(activity: Activity?) {
    if (reactContext.currentActivity === activity) reactContext.onHostDestroy()
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    reactContext.onActivityResult(activity, requestCode, resultCode, data)

  fun onNewIntent(intent: Intent) = reactContext.onNewIntent(intent)
}
