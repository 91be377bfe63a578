/*
 * Stand-in for react-android's Arguments: makes the maps that native code hands to JS.
 */
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()
}
