/*
 * Stand-in for react-android's ReactMethod: marks the methods of a module that JS may call.
 */
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
