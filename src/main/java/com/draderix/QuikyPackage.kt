/*
 * Registers NotificationModule, RingtoneModule and CallStateModule with React Native so JS can
 * reach them; it adds no view managers.
 */
package com.draderix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class QuikyPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
    listOf(NotificationModule(ctx), RingtoneModule(ctx), CallStateModule(ctx))
  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*,*>> =
    emptyList()
}
