// Stand-in for React Native's Promise: JavaScript's side hands it in with each call.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}
