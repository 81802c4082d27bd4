/*
 * Test helpers that start the app under Robolectric and reach its native modules, and a test that
 * checks the startup. startApp builds MainActivity through its lifecycle so the React host has a
 * running context. module fetches a native module from that context by class. JsPromise lets a
 * test call a promise-taking module method and block until it answers. Launch.start uses these to
 * print the main component and the module names.
 */
package com.zenrorio.applizer

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity as the phone does, and returns the running React context. */
fun startApp(): ReactContext {
  // setup() runs onCreate, where ReactActivity hands its main component name to the delegate,
  // which starts the application's React host and fills currentReactContext.
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  // Either !! throws if the application has no host or the host was never started, so the test
  // fails at once.
  return (activity.application as ReactApplication).reactHost!!.currentReactContext!!
}

/**
 * reified T makes the class readable at runtime, and !! throws if no module of that class was
 * registered.
 */
inline fun <reified T : ReactContextBaseJavaModule> ReactContext.module(): T =
    getNativeModule(T::class.java)!!

/** A JavaScript call's promise: waits for the module's answer. */
class JsPromise : Promise {
  /**
   * A count of one means the first resolve or reject releases await. Later calls only overwrite
   * value.
   */
  private val done = CountDownLatch(1)
  private var value: Any? = null

  override fun resolve(value: Any?) {
    this.value = value
    done.countDown()
  }

  /**
   * A rejection is stored as an AssertionError carrying code and message, so await can tell it
   * apart from a resolved value and throw it.
   */
  override fun reject(code: String, message: String?) {
    value = AssertionError("$code: $message")
    done.countDown()
  }

  fun await(): Any? {
    // Waits at most 30 seconds. check throws IllegalStateException "no answer" if neither resolve
    // nor reject came.
    check(done.await(30, TimeUnit.SECONDS)) { "no answer" }
    // A stored AssertionError is thrown, so a rejected call fails the test. Otherwise the resolved
    // value is returned, null included.
    return (value as? AssertionError)?.let { throw it } ?: value
  }
}

/** Starts the app and prints what runs: the start command. */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun start() {
    val reactContext = startApp()
    val host = (reactContext.applicationContext as ReactApplication).reactHost!!
    val modules = reactContext.nativeModules.map { it.getName() }
    println("Applizer started: component ${host.mainComponentName}, native modules $modules")
    assertEquals("Applizer", host.mainComponentName)
    // Exactly these two names are expected, in the order ApplizerPackage lists its modules.
    assertEquals(listOf("NativeSystemMonitor", "NativePlayLookup"), modules)
  }
}
