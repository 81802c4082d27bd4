package com.zenrorio.applizer

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.util.concurrent.ConcurrentHashMap

/** Counts the notifications that each app has showing. */
class ApplizerNotificationListenerService : NotificationListenerService() {

  companion object {
    // Notification key → package of each notification showing
    private val showing = ConcurrentHashMap<String, String>()
    @Volatile private var lastForegroundPackage: String? = null

    fun getNotificationApps(): Map<String, Int> = showing.values.groupingBy { it }.eachCount()

    /** The package of the latest posted notification, or null before any. */
    fun getLastForegroundPackage(): String? = lastForegroundPackage
  }

  override fun onNotificationPosted(sbn: StatusBarNotification) {
    showing[sbn.key] = sbn.packageName
    lastForegroundPackage = sbn.packageName
    NativeSystemMonitorModule.notificationListener?.invoke(getNotificationApps())
  }

  override fun onNotificationRemoved(sbn: StatusBarNotification) {
    showing.remove(sbn.key)
    NativeSystemMonitorModule.notificationListener?.invoke(getNotificationApps())
  }
}
