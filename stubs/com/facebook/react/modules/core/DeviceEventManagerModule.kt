// Stand-in for React Native's DeviceEventManagerModule: only the JavaScript module that emits
// events to JavaScript.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
