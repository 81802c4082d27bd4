// Stand-in for React Native's ReactContext. The RCTDeviceEventEmitter that getJSModule returns
// stands for the JavaScript side: it keeps each emitted event's name and data, in order.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Collections

open class ReactContext(base: Context) : ContextWrapper(base) {
  val nativeModules = mutableListOf<NativeModule>()

  /** What reached JavaScript: event name and data. */
  val emittedEvents: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

  private val eventEmitter =
      object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          emittedEvents.add(eventName to data)
        }
      }

  fun <T> getJSModule(jsInterface: Class<T>): T? =
      if (jsInterface.isInstance(eventEmitter)) jsInterface.cast(eventEmitter) else null

  fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
      nativeModules.firstOrNull { nativeModuleInterface.isInstance(it) }?.let(nativeModuleInterface::cast)
}
