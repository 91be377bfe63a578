/*
 * Stand-in for react-android's Promise: the answer to a JS call, given by the last argument.
 */
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String?, message: String?)
  fun reject(code: String?, message: String?, throwable: Throwable?)
}
