// Stand-in for React Native's ReactApplicationContext: the context that native modules receive.
package com.facebook.react.bridge

import android.content.Context

class ReactApplicationContext(context: Context) : ReactContext(context)
