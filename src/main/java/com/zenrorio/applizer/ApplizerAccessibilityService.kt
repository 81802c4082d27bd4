package com.zenrorio.applizer

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** Follows window changes to know which app is in front. */
class ApplizerAccessibilityService : AccessibilityService() {

  companion object {
    @Volatile private var currentForeground: String? = null

    /** The package of the latest window-state change, or null before any. */
    fun getCurrentForeground(): String? = currentForeground
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent) {
    if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
    val pkg = event.packageName?.toString() ?: return
    if (pkg == currentForeground) return
    currentForeground = pkg
    NativeSystemMonitorModule.foregroundListener?.invoke(pkg)
  }

  override fun onInterrupt() {}
}
