/*
 * Exposes Android system data to React Native JavaScript: permission status, running processes and
 * services, app usage time, per-app network bytes, saved daily usage snapshots and per-app alert
 * thresholds. Each bridge method reads a platform service (UsageStatsManager, NetworkStatsManager,
 * ActivityManager, AppOpsManager or secure Settings) and returns a WritableNativeArray or
 * WritableNativeMap through a Promise. Heavier queries run one at a time on a single background
 * executor, and the others run on the calling thread. Snapshots and thresholds are kept as JSON
 * strings in two SharedPreferences files, and checkAlerts reads the thresholds back to compare
 * them with the last 24 hours of traffic. Events reach JavaScript through listener lambdas in the
 * companion object, which initialize wires to the device event emitter.
 */
package com.zenrorio.applizer

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native module providing system monitoring capabilities.
 *
 * Returns empty results instead of crashing when usage access is not granted.
 */
class NativeSystemMonitorModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript finds this module under this string, so renaming it breaks every caller on the JS
   * side.
   */
  override fun getName(): String = "NativeSystemMonitor"

  /**
   * A single thread runs the queued usage and network queries one after another in submission
   * order, which keeps the slow system queries off the bridge thread.
   */
  private val executor = Executors.newSingleThreadExecutor()

  /** Ends the executor's thread when the context goes; a reload makes a new module with its own. */
  override fun invalidate() {
    executor.shutdown()
    super.invalidate()
  }

  /**
   * These fields are static, so they are shared by the whole process and outlive any one module
   * instance; each initialize overwrites them, so only the newest module receives the events.
   */
  companion object {
    // Listener for foreground app changes
    var foregroundListener: ((String) -> Unit)? = null
    // Listener for notification app updates
    var notificationListener: ((Map<String, Int>) -> Unit)? = null
  }

  /**
   * Wires the static listeners to JS events, so anything that invokes them before this runs finds
   * them null.
   */
  override fun initialize() {
    super.initialize()
    foregroundListener = { pkg -> sendEvent("onForegroundAppChanged", pkg) }
    notificationListener = { apps -> sendEvent("onNotificationAppsChanged", apps) }
  }

  /**
   * Emission is best-effort: runCatching swallows any error, and the safe call skips emitting when
   * no emitter is returned, so an event can be dropped silently.
   */
  private fun sendEvent(eventName: String, data: Any?) {
    runCatching {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit(eventName, data)
    }
  }

  // The package's uid, or -1 when it isn't installed
  private fun packageUid(packageName: String): Int = try {
    // Flags 0 asks for no extra metadata. Any exception, including an unknown package, becomes -1,
    // so callers test for uid < 0, or for uid > 0 when they build maps.
    reactApplicationContext.packageManager.getApplicationInfo(packageName, 0).uid
  } catch (_: Exception) { -1 }

  // Daily stats hold a bucket per app and day, and a window spans two days or more: adds each app's into one
  private fun List<UsageStats>.perApp(): List<UsageStats> =
    groupBy { it.packageName }.values.map { buckets -> buckets.reduce { total, bucket -> total.apply { add(bucket) } } }

  // ── Permission checks ──

  private fun isUsageAccessGranted(): Boolean {
    // Checks the usage-stats app-op for this app's own uid and package, which is the grant the
    // usage access settings screen toggles.
    return try {
      val appOps = reactApplicationContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
      // unsafeCheckOpNoThrow exists from API 29; older releases only have the now-deprecated
      // checkOpNoThrow with the same arguments.
      val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        appOps.unsafeCheckOpNoThrow(
          AppOpsManager.OPSTR_GET_USAGE_STATS,
          Process.myUid(),
          reactApplicationContext.packageName
        )
      } else {
        @Suppress("DEPRECATION")
        appOps.checkOpNoThrow(
          AppOpsManager.OPSTR_GET_USAGE_STATS,
          Process.myUid(),
          reactApplicationContext.packageName
        )
      }
      // Only MODE_ALLOWED counts, so MODE_DEFAULT or MODE_IGNORED both report false even if the op
      // was never explicitly denied.
      mode == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
      // Any failure reading the op counts as not granted, so callers fall back to empty results
      // instead of throwing.
      false
    }
  }

  private fun isAccessibilityEnabled(): Boolean {
    // The secure setting lists components as "package/fully.qualified.Class", so the id is built
    // the same way for an exact comparison.
    val serviceId = "${reactApplicationContext.packageName}/${ApplizerAccessibilityService::class.java.name}"
    val enabledServices = Settings.Secure.getString(
      reactApplicationContext.contentResolver,
      Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    )
    // The setting is a colon-separated list and may be null when nothing is enabled; a null
    // setting or a missing entry both give false.
    return enabledServices?.split(':')?.any { it == serviceId } == true
  }

  private fun isNotificationListenerEnabled(): Boolean {
    // The same exact-match check as for accessibility, reading the notification listener list by
    // its raw secure-settings key.
    val serviceId = "${reactApplicationContext.packageName}/${ApplizerNotificationListenerService::class.java.name}"
    val enabledListeners = Settings.Secure.getString(
      reactApplicationContext.contentResolver,
      "enabled_notification_listeners"
    )
    return enabledListeners?.split(':')?.any { it == serviceId } == true
  }

  // ── Permission status and settings ──

  @ReactMethod
  fun isUsageAccessGranted(promise: Promise) {
    // Resolves with the boolean from the private check and never rejects, because that check
    // already maps failures to false.
    promise.resolve(isUsageAccessGranted())
  }

  @ReactMethod
  fun isAccessibilityEnabled(promise: Promise) {
    promise.resolve(isAccessibilityEnabled())
  }

  @ReactMethod
  fun isNotificationListenerEnabled(promise: Promise) {
    promise.resolve(isNotificationListenerEnabled())
  }

  @ReactMethod
  fun openUsageAccessSettings() {
    try {
      // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an application
      // context instead of an Activity.
      val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // A failure, such as no activity handling the intent, is swallowed, so JS gets no signal
      // that the screen did not open.
      reactApplicationContext.startActivity(intent)
    } catch (_: Exception) {}
  }

  @ReactMethod
  fun openAccessibilitySettings() {
    try {
      val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
    } catch (_: Exception) {}
  }

  @ReactMethod
  fun openNotificationListenerSettings() {
    try {
      val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
    } catch (_: Exception) {}
  }

  // ── Foreground App detection ──

  @ReactMethod
  fun getForegroundApp(promise: Promise) {
    // The accessibility service's value is preferred; the notification listener's last package is
    // only used when that is null, and the promise may resolve with null.
    val app = ApplizerAccessibilityService.getCurrentForeground()
      ?: ApplizerNotificationListenerService.getLastForegroundPackage()
    promise.resolve(app)
  }

  // ── Notification tracking ──

  @ReactMethod
  fun getNotificationApps(promise: Promise) {
    val map = WritableNativeMap()
    // Copies the listener service's package-to-count map into a bridge map, one integer entry per
    // package.
    ApplizerNotificationListenerService.getNotificationApps().forEach { (pkg, count) ->
      map.putInt(pkg, count)
    }
    promise.resolve(map)
  }

  // ── Process info ──

  @ReactMethod
  fun getProcesses(promise: Promise) {
    try {
      val am = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // A null list from the platform becomes an empty array instead of a rejection.
      val processes = am.runningAppProcesses ?: emptyList()
      val arr = WritableNativeArray()
      for (proc in processes) {
        val map = WritableNativeMap()
        map.putInt("pid", proc.pid)
        map.putInt("uid", proc.uid)
        map.putString("processName", proc.processName)
        // A process can host several packages; only the first is reported, and the process name
        // stands in when the list is empty.
        map.putString("packageName", if (proc.pkgList.isNotEmpty()) proc.pkgList[0] else proc.processName)
        map.putInt("importance", proc.importance)
        map.putString("importanceText", importanceLabel(proc.importance))
        arr.pushMap(map)
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      promise.reject("PROCESSES_FAILED", e.message)
    }
  }

  /**
   * Only exact matches with these constants get a label, so every other importance value,
   * including the ones between them, falls into "background".
   */
  @Suppress("DEPRECATION")
  private fun importanceLabel(importance: Int): String = when (importance) {
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "foreground"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "foreground_service"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "visible"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "perceptible"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "service"
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "cached"
    else -> "background"
  }

  // ── Services ──

  @ReactMethod
  fun getServices(promise: Promise) {
    try {
      val am = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // Asks for at most 500 running services; the deprecated call still compiles and its results
      // are passed on as returned.
      @Suppress("DEPRECATION")
      val services = am.getRunningServices(500) ?: emptyList()
      val arr = WritableNativeArray()
      for (svc in services) {
        val map = WritableNativeMap()
        map.putString("serviceName", svc.service.className)
        map.putString("packageName", svc.service.packageName)
        map.putInt("pid", svc.pid)
        map.putInt("clientCount", svc.clientCount)
        map.putBoolean("started", svc.started)
        @Suppress("DEPRECATION")
        map.putDouble("startedSince", svc.activeSince.toDouble())
        arr.pushMap(map)
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      promise.reject("SERVICES_FAILED", e.message)
    }
  }

  // ── App usage stats ──

  @ReactMethod
  fun getUsageStats(days: Double, promise: Promise) {
    // The work is queued on the shared executor, so it waits behind any earlier query and resolves
    // from the background thread.
    executor.execute {
      try {
        // Without usage access the method resolves with an empty array instead of rejecting, so JS
        // cannot tell this apart from no usage.
        if (!isUsageAccessGranted()) {
          promise.resolve(WritableNativeArray())
          return@execute
        }
        val usm = reactApplicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val endTime = System.currentTimeMillis()
        // days is truncated to whole days first: 2.9 gives a 2-day window of 172,800,000 ms, and
        // any value below 1 gives a zero-length window.
        val startTime = endTime - days.toLong() * 24 * 60 * 60 * 1000
        // Daily buckets are merged per package, so each package appears once with its time summed
        // over the whole window.
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime).perApp()
        val arr = WritableNativeArray()
        // Packages with no foreground time are dropped, and the rest are ordered from most to
        // least used.
        stats.filter { it.totalTimeInForeground > 0 }
          .sortedByDescending { it.totalTimeInForeground }
          .forEach { stat ->
            val map = WritableNativeMap()
            map.putString("packageName", stat.packageName)
            map.putDouble("totalForegroundMs", stat.totalTimeInForeground.toDouble())
            map.putDouble("lastTimeUsed", stat.lastTimeUsed.toDouble())
            arr.pushMap(map)
          }
        promise.resolve(arr)
      } catch (e: Exception) {
        promise.reject("USAGE_FAILED", e.message)
      }
    }
  }

  // ── Background activity detection ──

  @ReactMethod
  fun getBackgroundActivity(hours: Double, promise: Promise) {
    executor.execute {
      try {
        if (!isUsageAccessGranted()) {
          promise.resolve(WritableNativeArray())
          return@execute
        }
        val usm = reactApplicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val endTime = System.currentTimeMillis()
        // hours is truncated like days elsewhere: 1.5 becomes a 3,600,000 ms window.
        val startTime = endTime - hours.toLong() * 60 * 60 * 1000

        // Query usage events — keep the time of each app's last resume/pause event
        val events = usm.queryEvents(startTime, endTime)
        val backgroundApps = mutableMapOf<String, Long>()
        // A single Event object is refilled by each getNextEvent call instead of allocating one
        // per event.
        val event = UsageEvents.Event()

        while (events.hasNextEvent()) {
          events.getNextEvent(event)
          // The app's own activity is left out of the report.
          if (event.packageName == reactApplicationContext.packageName) continue
          when (event.eventType) {
            UsageEvents.Event.ACTIVITY_RESUMED,
            UsageEvents.Event.ACTIVITY_PAUSED -> {
              // A later resume or pause overwrites the earlier one, so each package keeps the
              // timestamp of the last such event read in the window.
              backgroundApps[event.packageName] = event.timeStamp
            }
          }
        }

        val arr = WritableNativeArray()
        // mutableMapOf keeps insertion order, so packages come out in the order their first resume
        // or pause was seen, not by time of last event.
        backgroundApps.forEach { (pkg, lastEventTime) ->
          val map = WritableNativeMap()
          map.putString("packageName", pkg)
          map.putDouble("lastEventTime", lastEventTime.toDouble())
          arr.pushMap(map)
        }
        promise.resolve(arr)
      } catch (e: Exception) {
        promise.reject("BACKGROUND_FAILED", e.message)
      }
    }
  }

  // ── Data usage ──

  @ReactMethod
  fun getDailyDataUsage(days: Double, promise: Promise) {
    executor.execute {
      try {
        if (!isUsageAccessGranted()) {
          promise.resolve(WritableNativeArray())
          return@execute
        }
        val usm = reactApplicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val endTime = System.currentTimeMillis()
        val startTime = endTime - days.toLong() * 24 * 60 * 60 * 1000
        // These buckets are not merged per package, so an app used on several days in the window
        // appears once per daily bucket.
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime)
        val arr = WritableNativeArray()
        for (stat in stats) {
          val map = WritableNativeMap()
          map.putString("packageName", stat.packageName)
          // Byte counts are not available from UsageStats — reported as zero
          map.putLong("foregroundBytes", 0)
          map.putLong("backgroundBytes", 0)
          // The only real value here is lastTimeUsed, sent as a long.
          map.putLong("timestamp", stat.lastTimeUsed)
          arr.pushMap(map)
        }
        promise.resolve(arr)
      } catch (e: Exception) {
        promise.reject("DATAFETCH_FAILED", e.message)
      }
    }
  }

  @ReactMethod
  fun getForegroundDataUsage(promise: Promise) {
    // Runs on the calling thread over a fixed 24-hour window and gives the same shape of result as
    // getDailyDataUsage.
    try {
      val usm = reactApplicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
      val endTime = System.currentTimeMillis()
      val startTime = endTime - 24 * 60 * 60 * 1000
      val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime)
      val arr = WritableNativeArray()
      for (stat in stats) {
        val map = WritableNativeMap()
        map.putString("packageName", stat.packageName)
        map.putLong("foregroundBytes", 0)
        map.putLong("backgroundBytes", 0)
        map.putLong("timestamp", stat.lastTimeUsed)
        arr.pushMap(map)
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      // Any failure resolves with an empty array instead of rejecting, unlike the other query
      // methods.
      promise.resolve(WritableNativeArray())
    }
  }

  // ── Network usage via NetworkStatsManager ──

  @ReactMethod
  fun getNetworkUsageDaily(days: Double, promise: Promise) {
    executor.execute {
      try {
        if (!isUsageAccessGranted()) {
          promise.resolve(WritableNativeArray())
          return@execute
        }
        val nsm = reactApplicationContext.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        val usm = reactApplicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val endTime = System.currentTimeMillis()
        val startTime = endTime - days.toLong() * 24 * 60 * 60 * 1000

        // Each map goes from uid to [rxBytes, txBytes], summed over the whole window for one
        // network type.
        val wifiMap = collectUidBytes(nsm, startTime, endTime, ConnectivityManager.TYPE_WIFI)
        val mobileMap = collectUidBytes(nsm, startTime, endTime, ConnectivityManager.TYPE_MOBILE)

        // Build UID → package name mapping from PackageManager + UsageStats
        val uidToPkg = mutableMapOf<Int, String>()
        // First: try PackageManager for all installed apps
        val pm = reactApplicationContext.packageManager
        @Suppress("DEPRECATION")
        val installed = pm.getInstalledPackages(0)
        for (pkgInfo in installed) {
          // Several packages can share a uid; the last one iterated overwrites the others, so each
          // uid maps to a single package name.
          val uid = pkgInfo.applicationInfo?.uid ?: -1
          if (uid > 0) {
            uidToPkg[uid] = pkgInfo.packageName
          }
        }
        // Also add packages from UsageStats (as backup)
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime)
        for (stat in stats) {
          // Packages seen in usage stats are written last, so their names replace any name taken
          // from the installed list for the same uid.
          val uid = packageUid(stat.packageName)
          if (uid > 0) {
            uidToPkg[uid] = stat.packageName
          }
        }

        val arr = WritableNativeArray()
        // Uses the union of uids so an app with traffic on only one network still gets a row, with
        // zeros for the other.
        val allUids = mutableSetOf<Int>()
        allUids.addAll(wifiMap.keys)
        allUids.addAll(mobileMap.keys)

        for (uid in allUids) {
          // Traffic from uids with no resolved package, such as shared system uids, is left out of
          // the result.
          val pkg = uidToPkg[uid] ?: continue
          val wifiBytes = wifiMap[uid]
          val mobileBytes = mobileMap[uid]
          val map = WritableNativeMap()
          map.putString("packageName", pkg)
          // Index 0 is received bytes and index 1 is sent bytes, matching the order
          // collectUidBytes fills them.
          map.putLong("wifiRxBytes", wifiBytes?.get(0) ?: 0L)
          map.putLong("wifiTxBytes", wifiBytes?.get(1) ?: 0L)
          map.putLong("mobileRxBytes", mobileBytes?.get(0) ?: 0L)
          map.putLong("mobileTxBytes", mobileBytes?.get(1) ?: 0L)
          arr.pushMap(map)
        }
        promise.resolve(arr)
      } catch (e: Exception) {
        promise.reject("NETWORK_FAILED", e.message)
      }
    }
  }

  private fun collectUidBytes(nsm: NetworkStatsManager, startTime: Long, endTime: Long, networkType: Int): Map<Int, LongArray> {
    val result = mutableMapOf<Int, LongArray>()
    // A null subscriber id is passed to querySummary, and the summary can return several buckets
    // per uid, for example per state or tag, which is why they are added up below.
    val networkStats = nsm.querySummary(networkType, null, startTime, endTime)
    val bucket = NetworkStats.Bucket()
    while (networkStats.hasNextBucket()) {
      networkStats.getNextBucket(bucket)
      val uid = bucket.uid
      // Traffic attributed to the system uid and to this app's own uid is excluded from the
      // totals.
      if (uid == Process.SYSTEM_UID || uid == Process.myUid()) continue
      // Creates a zeroed [rx, tx] pair the first time a uid is seen, then keeps adding each bucket
      // into it.
      val totals = result.getOrPut(uid) { longArrayOf(0, 0) }
      totals[0] += bucket.rxBytes
      totals[1] += bucket.txBytes
    }
    networkStats.close()
    return result
  }

  // ── Per-app network usage ──

  @ReactMethod
  fun getNetworkUsagePerApp(packageName: String, days: Double, promise: Promise) {
    executor.execute {
      try {
        val nsm = reactApplicationContext.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        val endTime = System.currentTimeMillis()
        val startTime = endTime - days.toLong() * 24 * 60 * 60 * 1000
        // An uninstalled or unknown package gives -1, and the call then resolves with an empty
        // array instead of a map.
        val uid = packageUid(packageName)
        if (uid < 0) {
          promise.resolve(WritableNativeArray())
          return@execute
        }

        // Each call returns [rx, tx] for one network type over the same window.
        val wifiBytes = sumBuckets(nsm, startTime, endTime, uid, ConnectivityManager.TYPE_WIFI)
        val mobileBytes = sumBuckets(nsm, startTime, endTime, uid, ConnectivityManager.TYPE_MOBILE)

        val map = WritableNativeMap()
        map.putString("packageName", packageName)
        map.putLong("wifiRxBytes", wifiBytes[0])
        map.putLong("wifiTxBytes", wifiBytes[1])
        map.putLong("mobileRxBytes", mobileBytes[0])
        map.putLong("mobileTxBytes", mobileBytes[1])
        promise.resolve(map)
      } catch (e: Exception) {
        promise.reject("PERAPP_NETWORK_FAILED", e.message)
      }
    }
  }

  private fun sumBuckets(nsm: NetworkStatsManager, startTime: Long, endTime: Long, uid: Int, networkType: Int): LongArray {
    // Queries history for one uid only. The finally block closes the stats object even if
    // iterating the buckets throws.
    val networkStats = nsm.queryDetailsForUid(networkType, null, startTime, endTime, uid)
    var rxBytes = 0L
    var txBytes = 0L
    try {
      val bucket = NetworkStats.Bucket()
      while (networkStats.hasNextBucket()) {
        networkStats.getNextBucket(bucket)
        rxBytes += bucket.rxBytes
        txBytes += bucket.txBytes
      }
    } finally {
      networkStats.close()
    }
    return longArrayOf(rxBytes, txBytes)
  }

  // ── Daily per-app network breakdown (oldest day first) ──

  @ReactMethod
  fun getDailyNetworkUsage(packageName: String, days: Double, promise: Promise) {
    executor.execute {
      try {
        val nsm = reactApplicationContext.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        val uid = packageUid(packageName)
        // An unknown package resolves with an empty array, before any day is queried.
        if (uid < 0) { promise.resolve(WritableNativeArray()); return@execute }

        val cal = Calendar.getInstance()
        // Rolls the calendar back to local midnight today, so each row covers a whole calendar day
        // and not a trailing 24-hour span.
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val todayMs = cal.timeInMillis

        val arr = WritableNativeArray()
        // With days = 3, i runs 2, 1, 0, giving the day before yesterday, yesterday and today,
        // oldest first. A value below 1 produces an empty array.
        for (i in (days.toInt() - 1) downTo 0) {
          val dayStart = todayMs - i * 86400000L
          // Days are fixed 86,400,000 ms spans, and today's span ends at the coming midnight,
          // after the current time.
          val dayEnd = dayStart + 86400000L

          // A failed query for one day and network becomes zeros for that day only, so a single
          // bad day does not reject the whole call.
          val wifi = try { dayTotals(nsm, uid, ConnectivityManager.TYPE_WIFI, dayStart, dayEnd) }
            catch (_: Exception) { longArrayOf(0, 0) }
          val mobile = try { dayTotals(nsm, uid, ConnectivityManager.TYPE_MOBILE, dayStart, dayEnd) }
            catch (_: Exception) { longArrayOf(0, 0) }

          val map = WritableNativeMap()
          map.putString("packageName", packageName)
          map.putDouble("date", dayStart.toDouble())
          map.putLong("wifiRxBytes", wifi[0])
          map.putLong("wifiTxBytes", wifi[1])
          map.putLong("mobileRxBytes", mobile[0])
          map.putLong("mobileTxBytes", mobile[1])
          arr.pushMap(map)
        }
        promise.resolve(arr)
      } catch (e: Exception) {
        promise.reject("DAILY_NETWORK_FAILED", e.message)
      }
    }
  }

  /**
   * Sums rx and tx over every bucket the query returns for one uid, network type and time span,
   * closing the stats object in finally.
   */
  private fun dayTotals(nsm: NetworkStatsManager, uid: Int, networkType: Int, start: Long, end: Long): LongArray {
    val stats = nsm.queryDetailsForUid(networkType, null, start, end, uid)
    var rx = 0L; var tx = 0L
    try {
      val b = NetworkStats.Bucket()
      while (stats.hasNextBucket()) { stats.getNextBucket(b); rx += b.rxBytes; tx += b.txBytes }
    } finally { stats.close() }
    return longArrayOf(rx, tx)
  }

  // ── Usage snapshots for trend detection ──

  @ReactMethod
  fun saveUsageSnapshot(promise: Promise) {
    executor.execute {
      try {
        val usm = reactApplicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val prefs = reactApplicationContext.getSharedPreferences("applizer_snapshots", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Covers the trailing 24 hours, with buckets merged so each package appears once.
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 86400000L, now).perApp()

        var totalForeground = 0L
        // The total includes every package, even those left out of the top-50 list below.
        for (stat in stats) { totalForeground += stat.totalTimeInForeground }

        val snapshot = JSONObject()
        snapshot.put("date", now)
        snapshot.put("totalForegroundMs", totalForeground)
        val apps = JSONArray()
        // Keeps at most 50 apps with nonzero foreground time, largest first.
        stats.filter { it.totalTimeInForeground > 0 }
          .sortedByDescending { it.totalTimeInForeground }
          .take(50)
          .forEach { stat ->
            val app = JSONObject()
            app.put("packageName", stat.packageName)
            app.put("", stat.totalTimeInForeground)
            apps.put(app)
          }
        snapshot.put("apps", apps)

        // The key is the local date of the save, formatted with Locale.US so it always uses ASCII
        // digits.
        val dateKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
        val existing = prefs.getString("snapshots", "{}")
        val allSnapshots = JSONObject(existing)
        // Saving more than once on the same date replaces that date's snapshot, so the store holds
        // at most one entry per day.
        allSnapshots.put(dateKey, snapshot)
        // apply writes to disk asynchronously; the promise resolves before the write is guaranteed
        // to be persisted.
        prefs.edit().putString("snapshots", allSnapshots.toString()).apply()

        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("SNAPSHOT_SAVE_FAILED", e.message)
      }
    }
  }

  @ReactMethod
  fun getUsageSnapshots(days: Double, promise: Promise) {
    try {
      val prefs = reactApplicationContext.getSharedPreferences("applizer_snapshots", Context.MODE_PRIVATE)
      // With no stored snapshots yet, an empty JSON object is parsed and the call resolves with an
      // empty array.
      val existing = prefs.getString("snapshots", "{}") ?: "{}"
      val allSnapshots = JSONObject(existing)
      val arr = WritableNativeArray()
      // The cutoff is now minus days calendar days: with days = 7, a snapshot saved 8 days ago is
      // skipped and one saved 6 days ago is kept.
      val cutoff = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days.toInt()) }.timeInMillis
      val keys = allSnapshots.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        try {
          val snap = allSnapshots.getJSONObject(key)
          val snapDate = snap.getLong("date")
          // Filters on the stored millisecond time, not the date key. Entries come out in
          // JSONObject key order and are not sorted.
          if (snapDate >= cutoff) {
            val map = WritableNativeMap()
            map.putString("date", key)
            map.putLong("dateMs", snapDate)
            map.putLong("totalForegroundMs", snap.getLong("totalForegroundMs"))
            arr.pushMap(map)
          }
        } catch (_: Exception) {}
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      promise.reject("SNAPSHOT_LOAD_FAILED", e.message)
    }
  }

  // ── Alert thresholds ──

  @ReactMethod
  fun getAlertThresholds(promise: Promise) {
    try {
      val prefs = reactApplicationContext.getSharedPreferences("applizer_alerts", Context.MODE_PRIVATE)
      // Thresholds are a JSON array of objects; a missing preference reads as an empty array.
      val json = prefs.getString("thresholds", "[]") ?: "[]"
      val arr = WritableNativeArray()
      val thresholds = JSONArray(json)
      for (i in 0 until thresholds.length()) {
        val t = thresholds.getJSONObject(i)
        val map = WritableNativeMap()
        map.putString("packageName", t.getString("packageName"))
        map.putString("type", t.getString("type"))
        map.putDouble("thresholdBytes", t.getDouble("thresholdBytes"))
        // Entries without an enabled field are treated as enabled. A malformed entry makes
        // getString or getDouble throw, which rejects the whole call.
        map.putBoolean("enabled", t.optBoolean("enabled", true))
        arr.pushMap(map)
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      promise.reject("ALERTS_FAILED", e.message)
    }
  }

  @ReactMethod
  fun setAlertThreshold(packageName: String, type: String, thresholdBytes: Double, enabled: Boolean) {
    val prefs = reactApplicationContext.getSharedPreferences("applizer_alerts", Context.MODE_PRIVATE)
    val json = prefs.getString("thresholds", "[]") ?: "[]"
    // The pair of package name and type acts as the key: any existing entry with both values
    // matching is dropped before the new one is added.
    val thresholds = JSONArray(json)
    val newArr = JSONArray()
    for (i in 0 until thresholds.length()) {
      val t = thresholds.getJSONObject(i)
      if (t.getString("packageName") != packageName || t.getString("type") != type) {
        newArr.put(t)
      }
    }
    val entry = JSONObject()
    entry.put("packageName", packageName)
    entry.put("type", type)
    entry.put("thresholdBytes", thresholdBytes)
    entry.put("enabled", enabled)
    // The updated entry is always appended, so changing a threshold moves it to the end of the
    // list.
    newArr.put(entry)
    prefs.edit().putString("thresholds", newArr.toString()).apply()
  }

  /**
   * Rewrites the list without entries matching both package and type; clearing one that does not
   * exist rewrites the list unchanged.
   */
  @ReactMethod
  fun clearAlertThreshold(packageName: String, type: String) {
    val prefs = reactApplicationContext.getSharedPreferences("applizer_alerts", Context.MODE_PRIVATE)
    val json = prefs.getString("thresholds", "[]") ?: "[]"
    val thresholds = JSONArray(json)
    val newArr = JSONArray()
    for (i in 0 until thresholds.length()) {
      val t = thresholds.getJSONObject(i)
      if (t.getString("packageName") != packageName || t.getString("type") != type) {
        newArr.put(t)
      }
    }
    prefs.edit().putString("thresholds", newArr.toString()).apply()
  }

  @ReactMethod
  fun checkAlerts(promise: Promise) {
    executor.execute {
      try {
        val prefs = reactApplicationContext.getSharedPreferences("applizer_alerts", Context.MODE_PRIVATE)
        val json = prefs.getString("thresholds", "[]") ?: "[]"
        val thresholds = JSONArray(json)
        val triggered = WritableNativeArray()

        val nsm = reactApplicationContext.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        val endTime = System.currentTimeMillis()
        // Every threshold is compared against the trailing 24 hours of traffic.
        val startTime = endTime - 24 * 60 * 60 * 1000

        for (i in 0 until thresholds.length()) {
          val t = thresholds.getJSONObject(i)
          // Disabled entries are skipped, and entries without an enabled field count as enabled,
          // as in getAlertThresholds.
          if (!t.optBoolean("enabled", true)) continue
          val pkg = t.getString("packageName")
          val type = t.getString("type")
          // thresholdBytes is stored as a double; getLong truncates it, so 1,500.9 is compared as
          // 1,500.
          val threshold = t.getLong("thresholdBytes")
          val uid = packageUid(pkg)
          if (uid < 0) continue

          var actualBytes = 0L
          // For "data" the Wi-Fi and mobile blocks both run and add into the same total, while
          // "wifi" or "mobile" runs only its own block; received and sent bytes are counted
          // together.
          if (type == "data" || type == "wifi") {
            val stats = nsm.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, null, startTime, endTime, uid)
            try {
              val b = NetworkStats.Bucket()
              while (stats.hasNextBucket()) { stats.getNextBucket(b); actualBytes += b.rxBytes + b.txBytes }
            } finally { stats.close() }
          }
          if (type == "data" || type == "mobile") {
            val stats = nsm.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, null, startTime, endTime, uid)
            try {
              val b = NetworkStats.Bucket()
              while (stats.hasNextBucket()) { stats.getNextBucket(b); actualBytes += b.rxBytes + b.txBytes }
            } finally { stats.close() }
          }
          if (type == "") {
            // Estimate bytes from foreground time in usage stats (8 KB per millisecond)
            val usm = reactApplicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime).perApp()
            val stat = stats.find { it.packageName == pkg }
            val ms = stat?.totalTimeInForeground ?: 0L
            actualBytes = ms * 8 * 1024
          }

          // The comparison is strict, so usage exactly equal to the threshold does not trigger.
          if (actualBytes > threshold) {
            val alert = WritableNativeMap()
            alert.putString("packageName", pkg)
            alert.putString("type", type)
            alert.putLong("thresholdBytes", threshold)
            alert.putLong("actualBytes", actualBytes)
            alert.putLong("timestamp", endTime)
            // The alert is added to the result before the label lookup, so it is still returned
            // even when the notification is skipped.
            triggered.pushMap(alert)

            // No notification when the app label cannot be resolved
            val appName = try {
              val pm = reactApplicationContext.packageManager
              // continue moves on to the next threshold, so no notification is posted for a
              // package whose label cannot be loaded.
              pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)) ?: pkg
            } catch (_: Exception) { continue }

            try {
              // Notification channels exist only from Android O; the channel is created on each
              // triggered alert, using the same id every time.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = NotificationChannel("applizer_alerts", "Applizer Alerts", NotificationManager.IMPORTANCE_DEFAULT)
                channel.description = "Data and usage alerts"
                channelManager.createNotificationChannel(channel)
              }
              val sizeStr = if (actualBytes > 1024*1024) "".format(actualBytes / (1024.0*1024.0)) + ""
                else "${actualBytes / 1024}" + ""
              val typeStr = when(type) { "wifi" -> ""; "mobile" -> "mobile"; "" -> "foreground"; else -> "network" }
              val notif = Notification.Builder(
                reactApplicationContext,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) "applizer_alerts" else ""
              )
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Applizer Alert")
                .setContentText("$appName exceeded $typeStr threshold (" + sizeStr + "")
                .setAutoCancel(true)
                .build()
              val nm = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
              // The id comes from the package name, so a newer alert for the same package replaces
              // its earlier notification, whatever the type.
              nm.notify(pkg.hashCode(), notif)
            } catch (_: Exception) {}
          }
        }
        // Resolves with every threshold that was exceeded, whether or not its notification was
        // posted.
        promise.resolve(triggered)
      } catch (e: Exception) {
        promise.reject("CHECK_ALERTS_FAILED", e.message)
      }
    }
  }

  /**
   * React Native's NativeEventEmitter calls this when JS subscribes; events go out through
   * sendEvent, so nothing needs tracking here.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  /**
   * Called when JS removes subscriptions; a no-op for the same reason as addListener.
   */
  @ReactMethod
  fun removeListeners(count: Int) {}
}
