/*
 * Registers TEEModule with React Native so JS can reach it; it adds no view managers.
 */
package com.draderix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class TEEPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
    listOf(TEEModule(ctx))
  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*,*>> =
    emptyList()
}
