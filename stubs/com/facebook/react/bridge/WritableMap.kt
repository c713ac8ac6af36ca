// Stand-in for React Native's WritableMap: holds the values that would cross to JavaScript.
package com.facebook.react.bridge

class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putString(key: String, value: String?) { values[key] = value }
    fun putInt(key: String, value: Int) { values[key] = value }
    fun putBoolean(key: String, value: Boolean) { values[key] = value }
    fun putDouble(key: String, value: Double) { values[key] = value }
    fun putNull(key: String) { values[key] = null }
    fun putArray(key: String, value: WritableArray?) { values[key] = value }

    /** What JavaScript would receive, nested maps and arrays included. */
    fun toHashMap(): HashMap<String, Any?> = values.mapValuesTo(LinkedHashMap()) { toPlain(it.value) }

    override fun toString() = toHashMap().toString()
}

internal fun toPlain(value: Any?): Any? = when (value) {
    is WritableMap -> value.toHashMap()
    is WritableArray -> value.toArrayList()
    else -> value
}
