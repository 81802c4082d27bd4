// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the app-wide New Architecture flag.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
}
