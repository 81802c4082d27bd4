// Stand-in for React Native's generated PackageList: no autolinked packages here.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
