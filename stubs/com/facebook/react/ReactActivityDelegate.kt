// Stand-in for React Native's ReactActivityDelegate: starts the application's React host and shows a
// plain view for the main component, since no JavaScript renders here.
package com.facebook.react

import android.widget.TextView

open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
  open fun onCreate() {
    (activity.application as ReactApplication).reactHost.start()
    activity.setContentView(TextView(activity).apply { text = mainComponentName })
  }

  /** No JavaScript back handler runs here, so the back key goes to the platform default. */
  open fun onBackPressed(): Boolean {
    activity.invokeDefaultOnBackPressed()
    // Always true here, so ReactActivity skips its own fallback, because the default has already
    // run above.
    return true
  }
}
