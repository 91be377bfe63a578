/*
 * Stand-in for react-android's ViewManager: only the type, as the app adds no views.
 */
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
