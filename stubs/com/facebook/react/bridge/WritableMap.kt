/*
 * Stand-in for react-android's WritableMap: a map that native code fills for JS.
 */
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)
  fun putString(key: String, value: String?)
}
