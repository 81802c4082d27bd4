// Stand-in for React Native's ReactActivityDelegate: starts the application's React host with the
// main component's name. No JavaScript bundle is loaded and nothing is rendered.
package com.facebook.react

import android.app.Activity

open class ReactActivityDelegate(
    private val activity: Activity,
    private val mainComponentName: String?,
) {
  fun onCreate() {
    (activity.application as ReactApplication).reactHost?.start(checkNotNull(mainComponentName))
  }
}
