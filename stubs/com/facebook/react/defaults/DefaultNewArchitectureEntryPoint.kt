// Stand-in for React Native's DefaultNewArchitectureEntryPoint.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  /**
   * Fixed at true here, whereas React Native's value starts false and is set when its load method
   * runs.
   */
  val fabricEnabled: Boolean = true
}
