// Stand-in for React Native's autolinked PackageList: the project links no React Native packages;
// its Expo module is created by the Expo stand-in.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  /**
   * Starts empty here, unlike React Native's generated list, which holds the core package and the
   * linked packages.
   */
  val packages: MutableList<ReactPackage> = mutableListOf()
}
