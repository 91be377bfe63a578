/*
 * Stand-in for react-android's ReactContext: the app's context as the native modules see it. It
 * keeps the modules by name, knows the current activity and passes activity results and new
 * intents to the ActivityEventListeners.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArraySet

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val nativeModules = LinkedHashMap<String, NativeModule>()
  private val activityEventListeners = CopyOnWriteArraySet<ActivityEventListener>()

  var currentActivity: Activity? = null
    private set

  internal fun registerNativeModules(modules: List<NativeModule>) {
    modules.forEach { nativeModules[it.getName()] = it }
  }

  fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
  }

  fun onHostDestroy() {
    currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  fun onNewIntent(intent: Intent) {
    activityEventListeners.forEach { it.onNewIntent(intent) }
  }
}
