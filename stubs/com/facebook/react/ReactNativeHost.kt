/*
 * Stand-in for react-android's ReactNativeHost: holds the app's packages and the one
 * ReactInstanceManager built from them. No JS bundle is loaded.
 */
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost protected constructor(private val application: Application) {
  val reactInstanceManager: ReactInstanceManager by lazy {
    ReactInstanceManager(application, getPackages())
  }

  protected abstract fun getPackages(): List<ReactPackage>
}
