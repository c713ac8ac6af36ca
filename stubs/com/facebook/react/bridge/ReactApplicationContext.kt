// Stand-in for React Native's ReactApplicationContext: the app's Context, plus the way
// back to JavaScript. Whatever plays JavaScript's part sets jsEventReceiver.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    /** Receives each event emitted to JavaScript; none is attached until JavaScript is. */
    var jsEventReceiver: DeviceEventManagerModule.RCTDeviceEventEmitter? = null

    fun <T> getJSModule(type: Class<T>): T =
        type.cast(jsEventReceiver ?: throw IllegalStateException("JavaScript is not attached"))
}
