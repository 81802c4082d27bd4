// Stand-in for React Native's WritableNativeMap: a map handed to JavaScript, kept on the JVM.
package com.facebook.react.bridge

class WritableNativeMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) { values[key] = value }

  fun putBoolean(key: String, value: Boolean) { values[key] = value }

  fun putInt(key: String, value: Int) { values[key] = value }

  fun putLong(key: String, value: Long) { values[key] = value }

  fun putDouble(key: String, value: Double) { values[key] = value }

  fun putArray(key: String, value: WritableNativeArray?) { values[key] = value }

  fun toHashMap(): HashMap<String, Any?> = values.mapValuesTo(HashMap()) { readable(it.value) }
}

internal fun readable(value: Any?): Any? =
    when (value) {
      is WritableNativeMap -> value.toHashMap()
      is WritableNativeArray -> value.toArrayList()
      else -> value
    }
