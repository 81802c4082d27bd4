// Stand-in for React Native's ReactHost. Started as React Native starts it: one
// ReactApplicationContext, each package's native modules created and initialized in it.
// No JavaScript bundle is loaded and no renderer runs.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactContext? = null
    private set

  /** The component that the running context shows. */
  var mainComponentName: String? = null
    private set

  fun start(mainComponentName: String) {
    check(ReactNativeApplicationEntryPoint.loaded) { "React Native is not loaded" }
    this.mainComponentName = mainComponentName
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    val modules = packages.flatMap { it.createNativeModules(reactContext) }
    reactContext.nativeModules.addAll(modules)
    modules.forEach { it.initialize() }
    currentReactContext = reactContext
  }
}
