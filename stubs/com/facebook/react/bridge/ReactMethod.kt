// Stand-in for React Native's @ReactMethod: marks the methods that JavaScript may call.
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
