// Stand-in for React Native's entry point: there are no native libraries to load here.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) = Unit
}
