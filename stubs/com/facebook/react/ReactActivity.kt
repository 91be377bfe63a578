/*
 * Stand-in for react-android's ReactActivity (an AppCompatActivity there, a plain Activity here):
 * the activity that hosts the React app. It tells the React context which activity is current and
 * hands it activity results and new intents. No React root view is shown, as no JS runs.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent

abstract class ReactActivity : Activity() {
  protected open fun getMainComponentName(): String? = null

  protected val reactInstanceManager: ReactInstanceManager
    get() = (application as ReactApplication).reactNativeHost.reactInstanceManager

  override fun onResume() {
    super.onResume()
    reactInstanceManager.onHostResume(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    reactInstanceManager.onHostDestroy(this)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    reactInstanceManager.onActivityResult(this, requestCode, resultCode, data)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    reactInstanceManager.onNewIntent(intent)
  }
}
