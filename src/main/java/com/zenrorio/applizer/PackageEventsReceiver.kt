/*
 * Turns system package broadcasts about other apps into JS device events named onPackageAdded,
 * onPackageRemoved or onPackageReplaced. Each event carries the package name and the raw action
 * string. When React has no current context, the event is dropped without error.
 */
package com.zenrorio.applizer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class PackageEventsReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action ?: return
    val data = intent.data ?: return
    // For a package: URI the scheme-specific part is the package name, e.g.
    // package:com.example.app gives com.example.app.
    val pkg = data.schemeSpecificPart ?: return
    // Broadcasts about this app's own package are ignored.
    if (context.packageName == pkg) return
    // An update sends removed and added flagged as replacing before replaced; only replaced is told.
    if (action != Intent.ACTION_PACKAGE_REPLACED && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return

    val event =
        when (action) {
          Intent.ACTION_PACKAGE_ADDED -> "onPackageAdded"
          Intent.ACTION_PACKAGE_REMOVED -> "onPackageRemoved"
          Intent.ACTION_PACKAGE_REPLACED -> "onPackageReplaced"
          else -> return
        }

    val params = WritableNativeMap().apply {
      putString("packageName", pkg)
      putString("action", action)
    }

    // Emit into JS context if it's currently running.
    (context.applicationContext as? ReactApplication)?.let { app ->
      app.reactHost?.currentReactContext
          ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          ?.emit(event, params)
    }
  }
}
