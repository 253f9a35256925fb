// Stand-in for Expo's React host factory. Its host creates the modules that the expo-module.config.json
// files on the class path name for Android, as Expo's autolinking does, and plays the JavaScript
// bridge: callFunction calls a module's function by name (JS numbers as Double, arrays as List,
// objects as Map).
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject

object ExpoReactHostFactory {
  /**
   * packageList is ignored here, whereas Expo's factory builds its host from these packages.
   */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context.applicationContext as Application)
}

class ExpoReactHost(private val application: Application) : ReactHost {
  private var modules: Map<String, ModuleDefinitionData>? = null
  private var resumedActivity: Activity? = null

  override fun start() {
    if (modules != null) return
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityResumed(activity: Activity) { resumedActivity = activity }
      override fun onActivityPaused(activity: Activity) { if (resumedActivity === activity) resumedActivity = null }
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
      override fun onActivityStarted(activity: Activity) = Unit
      override fun onActivityStopped(activity: Activity) = Unit
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
      override fun onActivityDestroyed(activity: Activity) = Unit
    })
    val appContext = AppContext(application) { resumedActivity }
    // Modules are found by reading the config files at run time, whereas Expo's autolinking
    // generates its module list at build time.
    modules = javaClass.classLoader!!.getResources("expo-module.config.json").toList()
      .flatMap { url ->
        val android = JSONObject(url.readText()).optJSONObject("android") ?: return@flatMap emptyList()
        val names = android.getJSONArray("modules")
        (0 until names.length()).map { names.getString(it) }
      }
      .map { className ->
        val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
        module.appContext = appContext
        module.definition()
      }
      .associateBy { it.name }
  }

  fun callFunction(module: String, function: String, args: List<Any?>): Any? {
    val definition = modules?.get(module) ?: throw IllegalStateException("Module $module is not loaded")
    val body = definition.functions[function]
      ?: throw IllegalArgumentException("$module has no function $function")
    return body(args)
  }
}
