// Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its context.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
    protected val reactApplicationContext: ReactApplicationContext,
) : NativeModule {
  override fun initialize() {}

  override fun invalidate() {}
}
