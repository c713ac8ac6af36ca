// Stand-in for React Native's Arguments: React Native can't run on a JVM, so the
// maps and arrays that go to JavaScript are plain Kotlin collections here.
package com.facebook.react.bridge

object Arguments {
    @JvmStatic fun createMap(): WritableMap = WritableMap()

    @JvmStatic fun createArray(): WritableArray = WritableArray()
}
