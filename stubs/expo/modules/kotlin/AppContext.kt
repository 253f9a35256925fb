// Stand-in for Expo's AppContext: the application as the React context, and the resumed activity.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, private val resumedActivity: () -> Activity?) {
  val currentActivity: Activity?
    get() = resumedActivity()
}
