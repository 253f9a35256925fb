package expo.modules.coldworkblocker

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privomex.app.MainActivity
import com.privomex.app.MainApplication
import expo.modules.ExpoReactHost
import org.robolectric.Robolectric

/** Launches the app as Android does and gives the Expo host that created the module. */
internal fun launchApp(): Pair<MainActivity, ExpoReactHost> {
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  return activity to (activity.application as MainApplication).reactHost as ExpoReactHost
}

internal fun ExpoReactHost.call(function: String, vararg args: Any?): Any? =
  callFunction("PrivomexBlocker", function, args.toList())

/** The text views of a screen, by their text. */
internal fun Activity.textViews(): Map<String, TextView> {
  fun collect(view: View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
    else -> emptyList()
  }
  return collect(window.decorView).associateBy { it.text.toString() }
}
