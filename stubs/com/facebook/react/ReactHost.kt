// Stand-in for React Native's ReactHost.
package com.facebook.react

interface ReactHost {
  /**
   * Returns nothing here, unlike React Native's start, which returns a task.
   */
  fun start()
}
