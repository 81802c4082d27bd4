// Stand-in for React Native's ReactNativeApplicationEntryPoint: there are no native libraries to
// load here, so it only records that the application loaded React Native before any host starts.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile
  var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}
