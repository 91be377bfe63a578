/*
 * Stand-in for react-android's JavaOnlyMap: a plain map, as the native maps that Arguments builds
 * on a device need Android's native libraries.
 */
package com.facebook.react.bridge

class JavaOnlyMap : WritableMap {
  private val values = HashMap<String, Any?>()

  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun toHashMap(): HashMap<String, Any?> = HashMap(values)
  override fun toString(): String = values.toString()
}
