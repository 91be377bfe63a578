/*
 * Stand-in for react-android's ReactApplication: the application that owns the React Native host.
 */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
