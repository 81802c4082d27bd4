/*
 * Creates the React Native host from the autolinked packages plus ApplizerPackage. When the
 * process starts, it loads React Native and registers a PackageEventsReceiver for package added,
 * removed and replaced broadcasts.
 */
package com.zenrorio.applizer

import android.app.Application
import android.content.Intent
import android.content.IntentFilter

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the package list and host are built on first access and then reused for the rest of
   * the process.
   */
  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    packages.add(ApplizerPackage())
    DefaultReactHost.getDefaultReactHost(
        context = applicationContext,
        packageList = packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    // Since Android 8 package broadcasts reach only receivers registered at run time.
    val packageEvents = IntentFilter().apply {
      addAction(Intent.ACTION_PACKAGE_ADDED)
      addAction(Intent.ACTION_PACKAGE_REMOVED)
      addAction(Intent.ACTION_PACKAGE_REPLACED)
      // Package broadcasts carry a package: URI, so a filter without this data scheme matches none
      // of them.
      addDataScheme("package")
    }
    registerReceiver(PackageEventsReceiver(), packageEvents)
  }
}
