// Stand-in for React Native's WritableNativeArray: an array handed to JavaScript, kept on the JVM.
package com.facebook.react.bridge

class WritableNativeArray {
  private val values = ArrayList<Any?>()

  fun pushString(value: String?) { values.add(value) }

  fun pushMap(value: WritableNativeMap?) { values.add(value) }

  fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList()) { readable(it) }
}
