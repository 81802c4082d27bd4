/*
 * Checks which package broadcasts reach JavaScript as events. Each broadcast goes to the
 * application, and the main looper is then idled so receivers have run before the next step. The
 * test compares the ordered events the React context recorded with the three it expects from eight
 * broadcasts.
 */
package com.zenrorio.applizer

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PackageEventsTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * The package name travels in a package: URI, as the system sends it. EXTRA_REPLACING marks the
   * halves of an update.
   */
  private fun broadcast(action: String, pkg: String, replacing: Boolean = false) {
    app.sendBroadcast(Intent(action, Uri.parse("package:$pkg")).putExtra(Intent.EXTRA_REPLACING, replacing))
    // Idling runs the queued receivers now. Without it the assertion would see no events.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun packageEventsReachJavaScript() {
    // No JS context runs yet: dropped
    broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.early")
    val reactContext = startApp()
    broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps")
    broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail")
    // The app's own package being replaced is expected to give no event.
    broadcast(Intent.ACTION_PACKAGE_REPLACED, app.packageName)
    // An update: removed and added flagged as replacing, then replaced
    broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.shop", replacing = true)
    broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.shop", replacing = true)
    broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.shop", replacing = true)

    // Compared as an ordered list. Maps are flattened with toHashMap so they compare against plain
    // Kotlin maps.
    assertEquals(listOf(
        "onPackageAdded" to mapOf("packageName" to "com.example.maps", "action" to Intent.ACTION_PACKAGE_ADDED),
        "onPackageRemoved" to mapOf("packageName" to "com.example.mail", "action" to Intent.ACTION_PACKAGE_REMOVED),
        "onPackageReplaced" to mapOf("packageName" to "com.example.shop", "action" to Intent.ACTION_PACKAGE_REPLACED)),
        reactContext.emittedEvents.map { it.first to (it.second as WritableNativeMap).toHashMap() })
  }
}
