package com.draderix

import android.app.Notification
import android.app.NotificationManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** JS's side of a call: what the promise was answered with. */
class Answer : Promise {
  var answered = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { answered = true; this.value = value }
  override fun reject(code: String?, message: String?) = reject(code, message, null)
  override fun reject(code: String?, message: String?, throwable: Throwable?) { answered = true; this.code = code }
  override fun toString(): String = when {
    !answered -> "done"
    code != null -> "rejected $code"
    else -> "resolved $value"
  }
}

/** The notification posted for a call or conversation id, under the id NotificationRenderer derives. */
fun posted(key: String): Notification? =
  shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    .getNotification(key.hashCode() and 0x0FFFFFFF)

/** The React context of the app that Robolectric started. */
fun reactContext(): ReactContext =
  (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!

/**
 * Calls a registered module's @ReactMethod by name as the JS bridge does: booleans arrive as
 * booleans, and a Promise parameter gets the returned Answer.
 */
fun callJs(module: String, method: String, vararg args: Any?): Answer {
  val target = reactContext().getNativeModule(module) ?: error("no module named $module")
  val function = target.javaClass.methods.single {
    it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
  }
  val answer = Answer()
  val values = function.parameterTypes.mapIndexed { i, type ->
    when (type) {
      Promise::class.java -> answer
      Boolean::class.javaPrimitiveType -> args[i].toString().toBoolean()
      else -> args[i]
    }
  }
  function.invoke(target, *values.toTypedArray())
  return answer
}
