/*
 * Stand-in for react-android's NativeModule: a module that JS reaches by its name.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
}
