// Stand-in for React Native's DeviceEventManagerModule: only its event emitter is used.
package com.facebook.react.modules.core

class DeviceEventManagerModule private constructor() {
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
