/*
 * Robolectric tests of the system monitor module and the two services that feed it. Each test
 * starts the app, takes the module from the React context and calls its promise methods through
 * JsPromise, turning bridge arrays and maps into plain lists and maps. Shadows supply usage stats
 * and events, installed packages, processes, services, app-op modes and secure settings.
 * feedNetwork adds a NetworkStatsManager backed by proxies, since the sandbox has no netstats
 * service. Assertions cover returned rows, events the context recorded, stored shared preferences
 * and posted notifications.
 */
package com.zenrorio.applizer

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.NetworkStatsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStats
import android.net.NetworkStatsHistory
import android.net.NetworkTemplate
import android.os.Process
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.accessibility.AccessibilityEvent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class SystemMonitorTest {
  private lateinit var app: Application
  private lateinit var reactContext: ReactContext
  private lateinit var monitor: NativeSystemMonitorModule
  /**
   * now and today are fixed once per test instance, so every timestamp in a test is relative to
   * the same moment. today is local midnight of that day.
   */
  private val now = System.currentTimeMillis()
  private val today = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
  }.timeInMillis

  @Before
  fun start() {
    reactContext = startApp()
    app = RuntimeEnvironment.getApplication()
    monitor = reactContext.module()
  }

  /**
   * method is a bound module method or a lambda that passes the promise on. The call blocks until
   * the module answers.
   */
  private fun call(method: (Promise) -> Unit): Any? = JsPromise().also(method).await()

  /**
   * The unchecked cast holds only when every element of the returned array is a map.
   */
  @Suppress("UNCHECKED_CAST")
  private fun rows(method: (Promise) -> Unit) = (call(method) as WritableNativeArray).toArrayList() as List<Map<String, Any?>>

  private fun map(method: (Promise) -> Unit) = (call(method) as WritableNativeMap).toHashMap()

  /**
   * T is inferred from each call site, so the cast is checked only where the result is used.
   */
  private fun <T> service(name: String) = app.getSystemService(name) as T

  /**
   * Adds one daily bucket that starts an hour before now and ends a minute before now, shifted
   * back by daysAgo whole days. Repeated calls for a package add separate buckets.
   */
  private fun addUsage(pkg: String, foregroundMs: Long, lastUsed: Long, daysAgo: Long = 0) = shadowOf(service<UsageStatsManager>(Context.USAGE_STATS_SERVICE))
      .addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
          .setTotalTimeInForeground(foregroundMs).setLastTimeUsed(lastUsed)
          .setFirstTimeStamp(now - 3_600_000 - daysAgo * 86_400_000).setLastTimeStamp(now - 60_000 - daysAgo * 86_400_000).build())

  /**
   * The uid is what ties a package to the traffic records fed below.
   */
  private fun install(pkg: String, uid: Int) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = pkg
    applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid }
  })

  /**
   * matchRule selects Wi-Fi or mobile, time is when the traffic fell, and rx and tx are the bytes
   * received and sent.
   */
  private class Traffic(val matchRule: Int, val uid: Int, val time: Long, val rx: Long, val tx: Long)

  /** Robolectric has no netstats service: a real NetworkStatsManager over a proxy of it, answering these uses. */
  private fun feedNetwork(vararg uses: Traffic) {
    // args[0] is the queried NetworkTemplate, and args[start] and args[start + 1] bound the
    // window. A record matches when its rule equals the template's and its time lies in [start,
    // end).
    fun matching(args: Array<Any?>, start: Int) =
        uses.filter { it.matchRule == (args[0] as NetworkTemplate).matchRule && it.time >= args[start] as Long && it.time < args[start + 1] as Long }
    // Each record becomes one Wi-Fi-interface entry with its byte counts and one packet each way.
    fun entry(t: Traffic) = NetworkStats.Entry("wlan0", t.uid, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
        NetworkStats.METERED_NO, NetworkStats.ROAMING_NO, NetworkStats.DEFAULT_NETWORK_YES, t.rx, 1, t.tx, 1, 0)
    // Only the two session calls are answered. getSummaryForAllUid has its window at arguments 1
    // and 2. getHistoryIntervalForUid has it at 5 and 6 and is also filtered to the uid in
    // argument 1. Any other call returns null.
    val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INetworkStatsSession::class.java)) { _, method, args ->
      when (method.name) {
        "getSummaryForAllUid" -> NetworkStats(0L, 4).apply { matching(args, 1).forEach { insertEntry(entry(it)) } }
        "getHistoryIntervalForUid" -> NetworkStatsHistory(3_600_000L).apply {
          // Each record fills a 1 ms span at its time inside an hour-bucketed history.
          matching(args, 5).filter { it.uid == args[1] }.forEach { recordData(it.time, it.time + 1, entry(it)) }
        }
        else -> null
      }
    }
    // openSessionForUsageStats returns the session above. Every other service call returns null.
    val netstats = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INetworkStatsService::class.java)) { _, method, _ ->
      if (method.name == "openSessionForUsageStats") session else null
    } as INetworkStatsService
    // Registered on the application, so getSystemService hands this manager to the module.
    shadowOf(app).setSystemService(Context.NETWORK_STATS_SERVICE, NetworkStatsManager(app, netstats))
  }

  private val wifi = NetworkTemplate.MATCH_WIFI
  private val mobile = NetworkTemplate.MATCH_MOBILE

  /**
   * The key the listener service stores is built from package, id and uid. Posting a new object
   * with the same package and id therefore removes the earlier one.
   */
  private fun notification(pkg: String, id: Int) = StatusBarNotification(pkg, pkg, id, null, 10_000 + id, 0,
      Notification(), UserHandle.getUserHandleForUid(0), null, now)

  @Test
  fun permissionStatus() {
    // Usage access is expected granted until its app-op is set to ignored for this app's uid.
    assertEquals(true, call(monitor::isUsageAccessGranted))
    shadowOf(service<AppOpsManager>(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
    assertEquals(false, call(monitor::isUsageAccessGranted))

    assertEquals(false, call(monitor::isAccessibilityEnabled))
    assertEquals(false, call(monitor::isNotificationListenerEnabled))
    // The setting lists components separated by colons. The app's own accessibility service among
    // others is expected to count as enabled.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "com.other/.Reader:com.zenrorio.applizer/com.zenrorio.applizer.ApplizerAccessibilityService")
    // This list names the accessibility service, not the listener service, so the listener check
    // is expected to stay false.
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        "com.zenrorio.applizer/com.zenrorio.applizer.ApplizerAccessibilityService")
    assertEquals(true, call(monitor::isAccessibilityEnabled))
    assertEquals(false, call(monitor::isNotificationListenerEnabled))
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        "com.zenrorio.applizer/com.zenrorio.applizer.ApplizerNotificationListenerService")
    assertEquals(true, call(monitor::isNotificationListenerEnabled))
  }

  @Test
  fun usageAccessRefusedGivesEmptyArrays() {
    addUsage("com.example.maps", 60_000, now)
    shadowOf(service<UsageStatsManager>(Context.USAGE_STATS_SERVICE)).addEvent(EventBuilder.buildEvent()
        .setPackage("com.example.maps").setTimeStamp(now - 1000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())
    install("com.example.maps", 10_001)
    feedNetwork(Traffic(wifi, 10_001, now - 1000, 100, 10))
    // Once usage access is refused, all four calls are expected to give empty arrays even though
    // data exists.
    shadowOf(service<AppOpsManager>(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)

    assertEquals(emptyList<Any>(), rows { monitor.getUsageStats(1.0, it) })
    assertEquals(emptyList<Any>(), rows { monitor.getBackgroundActivity(1.0, it) })
    assertEquals(emptyList<Any>(), rows { monitor.getDailyDataUsage(1.0, it) })
    assertEquals(emptyList<Any>(), rows { monitor.getNetworkUsageDaily(1.0, it) })
  }

  @Test
  fun opensSettingsScreens() {
    monitor.openUsageAccessSettings()
    monitor.openAccessibilitySettings()
    monitor.openNotificationListenerSettings()
    // Each pop takes the latest started activity, so the three are reversed to match call order.
    val started = List(3) { shadowOf(app).nextStartedActivity.action }.reversed()
    assertEquals(listOf(Settings.ACTION_USAGE_ACCESS_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS,
        Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), started)
  }

  @Test
  fun foregroundApp() {
    // No window event seen yet: the latest notification's app
    Robolectric.setupService(ApplizerNotificationListenerService::class.java).onNotificationPosted(notification("com.example.chat", 1))
    assertEquals("com.example.chat", call(monitor::getForegroundApp))

    val accessibility = Robolectric.setupService(ApplizerAccessibilityService::class.java)
    accessibility.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "com.example.maps" })
    // Only window-state changes count, so the click is ignored and exactly one foreground event is
    // expected.
    accessibility.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply { packageName = "com.example.mail" })
    assertEquals("com.example.maps", call(monitor::getForegroundApp))
    assertEquals(listOf("onForegroundAppChanged" to "com.example.maps"),
        reactContext.emittedEvents.filter { it.first == "onForegroundAppChanged" })
  }

  @Test
  fun notificationApps() {
    val listener = Robolectric.setupService(ApplizerNotificationListenerService::class.java)
    listener.onNotificationPosted(notification("com.example.news", 1))
    listener.onNotificationPosted(notification("com.example.news", 2))
    listener.onNotificationPosted(notification("com.example.shop", 3))
    // news posted two and lost one, so each package shows one. The last emitted event is expected
    // to carry the same counts as the direct call.
    listener.onNotificationRemoved(notification("com.example.news", 1))

    val apps = map(monitor::getNotificationApps)
    assertEquals(listOf(1, 1), listOf(apps["com.example.news"], apps["com.example.shop"]))
    val last = reactContext.emittedEvents.last { it.first == "onNotificationAppsChanged" }.second as Map<*, *>
    assertEquals(listOf(1, 1), listOf(last["com.example.news"], last["com.example.shop"]))
  }

  @Test
  fun processesAndServices() {
    val am = service<ActivityManager>(Context.ACTIVITY_SERVICE)
    // The second process has no package list, and its process name is expected as packageName.
    // Importance 100 and 400 are Android's foreground and cached values, expected with their text
    // names.
    shadowOf(am).setProcesses(listOf(
        ActivityManager.RunningAppProcessInfo("com.example.maps", 101, arrayOf("com.example.maps")).apply {
          uid = 10_001; importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        },
        ActivityManager.RunningAppProcessInfo("com.example.sync:worker", 102, arrayOf()).apply {
          uid = 10_002; importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
    assertEquals(listOf(
        mapOf("pid" to 101, "uid" to 10_001, "processName" to "com.example.maps", "packageName" to "com.example.maps",
            "importance" to 100, "importanceText" to "foreground"),
        mapOf("pid" to 102, "uid" to 10_002, "processName" to "com.example.sync:worker", "packageName" to "com.example.sync:worker",
            "importance" to 400, "importanceText" to "cached")),
        rows(monitor::getProcesses))

    shadowOf(am).setServices(listOf(
        ActivityManager.RunningServiceInfo().apply {
          // activeSince is expected back as the double startedSince.
          service = ComponentName("com.example.sync", "com.example.sync.SyncService"); pid = 102; clientCount = 2; started = true; activeSince = 5000
        },
        ActivityManager.RunningServiceInfo().apply {
          service = ComponentName("com.example.music", "com.example.music.Player"); pid = 103; clientCount = 0; started = false; activeSince = 7000
        }))
    assertEquals(listOf(
        mapOf("serviceName" to "com.example.sync.SyncService", "packageName" to "com.example.sync", "pid" to 102,
            "clientCount" to 2, "started" to true, "startedSince" to 5000.0),
        mapOf("serviceName" to "com.example.music.Player", "packageName" to "com.example.music", "pid" to 103,
            "clientCount" to 0, "started" to false, "startedSince" to 7000.0)),
        rows(monitor::getServices))
  }

  @Test
  fun usageStatsMostUsedFirst() {
    // The idle package, with zero foreground time, is expected to be left out. The rows are
    // expected with the most foreground time first, and the longs come back as doubles.
    addUsage("com.example.maps", 300_000, now - 5000)
    addUsage("com.example.mail", 900_000, now - 2000)
    addUsage("com.example.idle", 0, now - 9000)
    assertEquals(listOf(
        mapOf("packageName" to "com.example.mail", "totalForegroundMs" to 900_000.0, "lastTimeUsed" to (now - 2000).toDouble()),
        mapOf("packageName" to "com.example.maps", "totalForegroundMs" to 300_000.0, "lastTimeUsed" to (now - 5000).toDouble())),
        rows { monitor.getUsageStats(1.0, it) })
    // Two days: each app's daily buckets add up
    addUsage("com.example.maps", 700_000, now - 86_405_000, daysAgo = 1)
    // The day-old bucket counts only in the two-day window. Its 700_000 plus 300_000 gives maps
    // 1_000_000, moving it ahead of mail's 900_000.
    assertEquals(listOf("com.example.maps" to 1_000_000.0, "com.example.mail" to 900_000.0),
        rows { monitor.getUsageStats(2.0, it) }.map { it["packageName"] to it["totalForegroundMs"] })
  }

  @Test
  fun backgroundActivityKeepsLastResumeOrPause() {
    val usm = shadowOf(service<UsageStatsManager>(Context.USAGE_STATS_SERVICE))
    fun event(pkg: String, type: Int, ago: Long) =
        usm.addEvent(EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(now - ago).setEventType(type).build())
    event("com.example.maps", UsageEvents.Event.ACTIVITY_RESUMED, 50_000)
    event("com.example.maps", UsageEvents.Event.ACTIVITY_PAUSED, 40_000)
    event("com.example.maps", UsageEvents.Event.SCREEN_INTERACTIVE, 30_000)
    event("com.example.mail", UsageEvents.Event.ACTIVITY_RESUMED, 20_000)
    event(app.packageName, UsageEvents.Event.ACTIVITY_RESUMED, 10_000)
    // One row per package is expected, holding its last resume or pause time. For maps that is the
    // pause 40_000 ago, not the later screen event. This app's own resume is left out.
    assertEquals(listOf(
        mapOf("packageName" to "com.example.maps", "lastEventTime" to (now - 40_000).toDouble()),
        mapOf("packageName" to "com.example.mail", "lastEventTime" to (now - 20_000).toDouble())),
        rows { monitor.getBackgroundActivity(1.0, it) })
  }

  @Test
  fun dataUsageRows() {
    addUsage("com.example.maps", 300_000, now - 5000)
    addUsage("com.example.idle", 0, now - 9000)
    val expected = setOf(
        mapOf("packageName" to "com.example.maps", "foregroundBytes" to 0L, "backgroundBytes" to 0L, "timestamp" to now - 5000),
        mapOf("packageName" to "com.example.idle", "foregroundBytes" to 0L, "backgroundBytes" to 0L, "timestamp" to now - 9000))
    // With no traffic fed, every byte count is zero. The idle package still gets a row,
    // timestamped with its lastTimeUsed. Sets are compared because row order is not asserted.
    assertEquals(expected, rows { monitor.getDailyDataUsage(1.0, it) }.toSet())
    assertEquals(expected, rows(monitor::getForegroundDataUsage).toSet())
  }

  @Test
  fun networkUsageOfInstalledApps() {
    install("com.example.maps", 10_001)
    install("com.example.mail", 10_002)
    feedNetwork(
        Traffic(wifi, 10_001, now - 1000, 100, 10), Traffic(mobile, 10_001, now - 1000, 50, 5),
        Traffic(wifi, 10_002, now - 1000, 7, 3), Traffic(wifi, 10_099, now - 1000, 999, 999))
    // uid 10_099 belongs to no installed package, so its traffic is expected to be absent. mail
    // has no mobile traffic, so its mobile counts are zero.
    assertEquals(setOf(
        mapOf("packageName" to "com.example.maps", "wifiRxBytes" to 100L, "wifiTxBytes" to 10L, "mobileRxBytes" to 50L, "mobileTxBytes" to 5L),
        mapOf("packageName" to "com.example.mail", "wifiRxBytes" to 7L, "wifiTxBytes" to 3L, "mobileRxBytes" to 0L, "mobileTxBytes" to 0L)),
        rows { monitor.getNetworkUsageDaily(1.0, it) }.toSet())
  }

  @Test
  fun networkUsageOfOneApp() {
    install("com.example.maps", 10_001)
    install("com.example.mail", 10_002)
    // Records sit 1 ms after a local midnight, so each falls inside one day. The one two days back
    // is outside the one-day total for maps.
    feedNetwork(
        Traffic(wifi, 10_001, today + 1, 100, 10), Traffic(mobile, 10_001, today + 1, 50, 5),
        Traffic(wifi, 10_001, today - 2 * 86_400_000 + 1, 30, 3), Traffic(wifi, 10_002, today + 1, 7, 3))
    assertEquals(
        mapOf("packageName" to "com.example.maps", "wifiRxBytes" to 100L, "wifiTxBytes" to 10L, "mobileRxBytes" to 50L, "mobileTxBytes" to 5L),
        map { monitor.getNetworkUsagePerApp("com.example.maps", 1.0, it) })

    val days = rows { monitor.getDailyNetworkUsage("com.example.maps", 3.0, it) }
    // Three days are expected, oldest first, each keyed by its midnight as a double. A day with no
    // traffic shows zeros.
    assertEquals(listOf(today - 2 * 86_400_000.0, today - 86_400_000.0, today.toDouble()), days.map { it["date"] })
    assertEquals(listOf(30L, 0L, 100L), days.map { it["wifiRxBytes"] })
    assertEquals(listOf(0L, 0L, 5L), days.map { it["mobileTxBytes"] })

    // An unknown package yields an empty array, not a map.
    assertEquals(emptyList<Any>(), rows { monitor.getNetworkUsagePerApp("com.example.gone", 1.0, it) })
    assertEquals(emptyList<Any>(), rows { monitor.getDailyNetworkUsage("com.example.gone", 3.0, it) })
  }

  @Test
  fun usageSnapshots() {
    addUsage("com.example.maps", 300_000, now - 5000)
    addUsage("com.example.mail", 900_000, now - 2000)
    // maps has two buckets of 300_000 and 700_000, and mail one of 900_000, so the snapshot total
    // is 1_900_000.
    addUsage("com.example.maps", 700_000, now - 7_200_000)
    assertEquals(true, call(monitor::saveUsageSnapshot))
    val snapshots = rows { monitor.getUsageSnapshots(7.0, it) }
    // A single snapshot, for today, is expected. Its date is the yyyy-MM-dd form of its dateMs.
    assertEquals(listOf(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(snapshots[0]["dateMs"])), snapshots.map { it["date"] })
    assertEquals(1_900_000L, snapshots[0]["totalForegroundMs"])
    // Each app once, over both of its buckets
    val apps = JSONObject(app.getSharedPreferences("applizer_snapshots", Context.MODE_PRIVATE).getString("snapshots", null))
        .getJSONObject(snapshots[0]["date"] as String).getJSONArray("apps")
    // Snapshots are read back as JSON keyed by date. maps appears once although it has two
    // buckets.
    assertEquals(listOf("com.example.maps", "com.example.mail"), List(apps.length()) { apps.getJSONObject(it).getString("packageName") })
  }

  @Test
  fun alertThresholds() {
    monitor.setAlertThreshold("com.example.maps", "data", 1000.0, true)
    monitor.setAlertThreshold("com.example.mail", "wifi", 500.0, false)
    // Setting the same package and type again replaces the threshold. The rows are expected with
    // mail listed first.
    monitor.setAlertThreshold("com.example.maps", "data", 2000.0, true)
    assertEquals(listOf(
        mapOf("packageName" to "com.example.mail", "type" to "wifi", "thresholdBytes" to 500.0, "enabled" to false),
        mapOf("packageName" to "com.example.maps", "type" to "data", "thresholdBytes" to 2000.0, "enabled" to true)),
        rows(monitor::getAlertThresholds))

    // Clearing removes only that package and type.
    monitor.clearAlertThreshold("com.example.maps", "data")
    assertEquals(listOf("com.example.mail"), rows(monitor::getAlertThresholds).map { it["packageName"] })
  }

  @Test
  fun checkAlertsTriggersOnlyEnabledOverThreshold() {
    install("com.example.maps", 10_001)
    install("com.example.mail", 10_002)
    install("com.example.shop", 10_003)
    // maps' actualBytes of 165 is 100 + 10 + 50 + 5, over its 100 threshold. mail's 10 Wi-Fi bytes
    // are under 1000, and shop is over its threshold but disabled. So one trigger and one posted
    // notification are expected.
    feedNetwork(
        Traffic(wifi, 10_001, now - 1000, 100, 10), Traffic(mobile, 10_001, now - 1000, 50, 5),
        Traffic(wifi, 10_002, now - 1000, 7, 3), Traffic(wifi, 10_003, now - 1000, 900, 900))
    monitor.setAlertThreshold("com.example.maps", "data", 100.0, true)
    monitor.setAlertThreshold("com.example.mail", "wifi", 1000.0, true)
    monitor.setAlertThreshold("com.example.shop", "wifi", 10.0, false)

    val triggered = rows(monitor::checkAlerts)
    assertEquals(listOf("com.example.maps" to 165L), triggered.map { it["packageName"] to it["actualBytes"] })
    assertEquals(1, shadowOf(service<NotificationManager>(Context.NOTIFICATION_SERVICE)).allNotifications.size)
  }
}
