package expo.modules.coldworkblocker

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class PrivomexBlockerModuleTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  @Test
  fun permissionStatusReflectsEachGrant() {
    val (_, host) = launchApp()
    val appOps = context.getSystemService(AppOpsManager::class.java)
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_DEFAULT)
    shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    val denied = host.call("getPermissionStatus") as Map<*, *>
    assertEquals(listOf(false), denied.values.distinct())

    shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
      "com.other/.Service:com.privomex.app/${PrivomexAccessibilityService::class.java.name}")
    ShadowVpnService.setPrepareResult(null)
    shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
    shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
    shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(PrivomexAdminReceiver.componentName(context))
    val granted = host.call("getPermissionStatus") as Map<*, *>
    assertEquals(6, granted.size)
    assertEquals(listOf(true), granted.values.distinct())
  }

  @Test
  fun eachSettingsCallOpensItsScreen() {
    val (activity, host) = launchApp()
    ShadowVpnService.setPrepareResult(Intent("vpn.consent"))
    val opened = listOf("openUsageAccessSettings", "openAccessibilitySettings", "openVpnPermissionSettings",
      "openBatteryOptimizationSettings", "openNotificationSettings").map { name ->
      host.call(name)
      val started = shadowOf(activity).nextStartedActivityForResult
      started.intent.action to started.requestCode
    }
    assertEquals(listOf(
      Settings.ACTION_USAGE_ACCESS_SETTINGS to -1,
      Settings.ACTION_ACCESSIBILITY_SETTINGS to -1,
      "vpn.consent" to 4812,
      Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to -1,
      Settings.ACTION_APP_NOTIFICATION_SETTINGS to -1,
    ), opened)

    ShadowVpnService.setPrepareResult(null)
    host.call("openVpnPermissionSettings")
    assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).nextStartedActivity.action)
  }

  @Test
  fun installedAppsAreLaunchableAppsByNameWithoutSystemAndHomeApps() {
    val (_, host) = launchApp()
    install("com.example.zeta", "Zeta")
    install("com.example.alpha", "alpha")
    install("com.Example.Beta", "Beta")
    install("com.example.service", "Service", launchable = false)
    install("com.android.settings", "Settings")
    install("com.android.launcher3", "Launcher")
    install("com.example.home", "My Home", home = true)
    assertEquals(
      listOf(mapOf("name" to "alpha", "pkg" to "com.example.alpha"), mapOf("name" to "Beta", "pkg" to "com.Example.Beta"),
        mapOf("name" to "Zeta", "pkg" to "com.example.zeta")),
      host.call("getInstalledApps"),
    )
  }

  @Test
  fun foregroundAppIsTheLatestUsedPackage() {
    val (_, host) = launchApp()
    assertEquals("", host.call("getForegroundApp"))
    val now = System.currentTimeMillis()
    val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
    for ((pkg, used) in listOf("com.example.game" to now - 1000, "com.example.chat" to now - 3000)) {
      usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
        .setFirstTimeStamp(now - 60_000).setLastTimeStamp(now).setLastTimeUsed(used).build())
    }
    assertEquals("com.example.game", host.call("getForegroundApp"))
  }
}

/** Installs an app in Robolectric's package manager, with a launcher or home activity as asked. */
internal fun install(pkg: String, label: String, launchable: Boolean = true, home: Boolean = false) {
  val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
  pm.installPackage(PackageInfo().apply {
    packageName = pkg
    applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
  })
  if (!launchable && !home) return
  val activity = ComponentName(pkg, "$pkg.Main")
  pm.addActivityIfNotPresent(activity)
  pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply {
    addCategory(if (home) Intent.CATEGORY_HOME else Intent.CATEGORY_LAUNCHER)
    addCategory(Intent.CATEGORY_DEFAULT)
  })
}
