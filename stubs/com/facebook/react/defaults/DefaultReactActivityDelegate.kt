// Stand-in for React Native's DefaultReactActivityDelegate.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * fabricEnabled is dropped here, while React Native's delegate reports it as its Fabric setting.
 */
open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  @Suppress("UNUSED_PARAMETER") fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
