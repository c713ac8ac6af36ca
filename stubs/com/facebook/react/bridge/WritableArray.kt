// Stand-in for React Native's WritableArray: holds the values that would cross to JavaScript.
package com.facebook.react.bridge

class WritableArray {
    private val values = ArrayList<Any?>()

    fun pushMap(value: WritableMap?) { values.add(value) }
    fun pushString(value: String?) { values.add(value) }
    fun size(): Int = values.size

    /** What JavaScript would receive, nested maps and arrays included. */
    fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList()) { toPlain(it) }

    override fun toString() = toArrayList().toString()
}
