// Stand-in for React Native's DefaultReactActivityDelegate. Nothing is rendered here, so
// fabricEnabled changes nothing.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String?,
    fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
