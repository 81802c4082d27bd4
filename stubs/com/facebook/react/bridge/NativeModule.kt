// Stand-in for React Native's NativeModule: what the host registers and initializes.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun initialize()

  fun invalidate()
}
