/*
 * Stand-in for react-android's ReadableMap: a map that crosses the bridge.
 */
package com.facebook.react.bridge

interface ReadableMap {
  fun toHashMap(): HashMap<String, Any?>
}
