/*
 * Stand-in for react-android's ReactContextBaseJavaModule: a native module that knows its React
 * context and, through it, the current activity.
 */
package com.facebook.react.bridge

import android.app.Activity

abstract class ReactContextBaseJavaModule(
  private val reactContext: ReactApplicationContext,
) : NativeModule {
  protected val reactApplicationContext: ReactApplicationContext get() = reactContext

  protected val currentActivity: Activity? get() = reactContext.currentActivity
}
