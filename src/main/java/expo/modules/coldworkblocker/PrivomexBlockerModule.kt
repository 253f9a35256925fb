/*
 * Exposes an Expo native module through which JavaScript can check and request the Android
 * permissions a blocker needs, start and stop a block, set app limits and read per-day app usage.
 * Block state goes to BlockState, foreground monitoring to PrivomexAccessibilityService, usage
 * totals to UsageTracker, and network filtering to PrivomexVpnService, which is driven by START
 * and STOP intents. The Android context comes from context(), which throws once the React context
 * is gone. Settings screens open from the current activity when there is one, otherwise as a new
 * task. Uninstall protection combines the device admin grant with a flag kept in BlockState.
 */
package expo.modules.coldworkblocker

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PrivomexBlockerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PrivomexBlocker")

    // Each of the six checks is read fresh from system services on every call, and
    // uninstallProtectionActive reports the device admin grant rather than the flag stored in
    // BlockState.
    Function("getPermissionStatus") {
      mapOf(
        "usageAccessGranted" to hasUsageAccess(),
        "accessibilityEnabled" to isAccessibilityServiceEnabled(),
        "vpnPrepared" to isVpnPrepared(),
        "batteryOptimizationIgnored" to isBatteryOptimizationIgnored(),
        "notificationsEnabled" to areNotificationsEnabled(),
        "uninstallProtectionActive" to isDeviceAdminActive(),
      )
    }

    Function("openUsageAccessSettings") {
      openSettings(Settings.ACTION_USAGE_ACCESS_SETTINGS)
    }

    Function("openAccessibilitySettings") {
      openSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS)
    }

    Function("openVpnPermissionSettings") {
      openVpnPermissionSettings()
    }

    Function("openBatteryOptimizationSettings") {
      openBatteryOptimizationSettings()
    }

    Function("openNotificationSettings") {
      openNotificationSettings()
    }

    // The order matters: state is stored first, then the accessibility monitor is asked to run,
    // then the VPN service is started.
    Function("startBlocking") { packages: List<String>, domains: List<String>, shortFormTargets: List<String> ->
      BlockState.start(context(), packages, domains, shortFormTargets)
      PrivomexAccessibilityService.requestForegroundMonitor()
      startVpn()
    }

    // Stored state is cleared before the STOP intent reaches the VPN service.
    Function("stopBlocking") {
      BlockState.stop(context())
      stopVpn()
    }

    Function("isBlocking") {
      // Re-read the stored state before reporting it.
      BlockState.refresh(context())
      BlockState.active
    }

    // JavaScript numbers arrive as Double, so each limit is truncated to Int; for example 29.9
    // becomes 29.
    Function("setAppLimits") { limits: Map<String, Double> ->
      BlockState.setAppLimits(context(), limits.mapValues { it.value.toInt() })
      PrivomexAccessibilityService.requestForegroundMonitor()
    }

    // The day count is truncated as well, so 7.9 asks for 7 days. Only launchable apps are
    // queried, and each day's milliseconds become minutes, so 90000 ms is reported as 1.5.
    AsyncFunction("getUsageStats") { days: Double ->
      val dayCount = days.toInt()
      val apps = installedLaunchableApps()
      val pkgToName = apps.mapNotNull { app ->
        val pkg = app["pkg"]
        val name = app["name"]
        if (pkg != null && name != null) pkg to name else null
      }.toMap()
      val byDay = UsageTracker.foregroundMillisByDay(context(), pkgToName.keys, dayCount)
      byDay.map { (pkg, perDay) ->
        mapOf(
          "pkg" to pkg,
          "name" to (pkgToName[pkg] ?: pkg),
          "days" to perDay.mapValues { (_, ms) -> ms / 60000.0 },
        )
      }.sortedByDescending { row ->
        @Suppress("UNCHECKED_CAST")
        (row["days"] as Map<String, Double>).values.sum()
      }
    }

    Function("getInstalledApps") {
      installedLaunchableApps()
    }

    Function("getForegroundApp") {
      getForegroundPackage()
    }

    Function("isUninstallProtectionActive") {
      // The state is refreshed so the persisted flag is reported, not a possibly stale in-memory
      // value.
      BlockState.refresh(context())
      BlockState.uninstallProtection
    }

    Function("requestUninstallProtection") {
      requestDeviceAdmin()
    }

    Function("disableUninstallProtection") {
      disableDeviceAdmin()
    }
  }

  private fun dpm(): DevicePolicyManager =
    context().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

  private fun isDeviceAdminActive(): Boolean =
    dpm().isAdminActive(PrivomexAdminReceiver.componentName(context()))

  private fun requestDeviceAdmin() {
    val context = context()
    // When admin is already granted, only the flag is set and no system screen appears. On the
    // other path the flag is left unchanged here.
    if (isDeviceAdminActive()) {
      BlockState.setUninstallProtection(context, true)
      return
    }
    val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
      putExtra(
        DevicePolicyManager.EXTRA_DEVICE_ADMIN,
        PrivomexAdminReceiver.componentName(context),
      )
      putExtra(
        DevicePolicyManager.EXTRA_ADD_EXPLANATION,
        "PrivoMex uses this only to stop you from uninstalling the app while uninstall protection is on. You grant it once and can turn protection on or off anytime inside PrivoMex.",
      )
    }
    launchIntent(intent)
  }

  // Refuses while a block is active.
  private fun disableDeviceAdmin(): Boolean {
    val context = context()
    // The state is refreshed before the active check, so a block stored elsewhere is still
    // honoured. Only the BlockState flag is cleared, and the device admin grant stays as it is.
    BlockState.refresh(context)
    if (BlockState.active) {
      return false
    }
    BlockState.setUninstallProtection(context, false)
    return true
  }

  private fun getForegroundPackage(): String {
    try {
      val usm = context().getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
        ?: return ""
      val now = System.currentTimeMillis()
      // The query covers the last 5 seconds, and the entry with the latest lastTimeUsed wins. An
      // empty string comes back for a missing service, a null or empty result, or any exception.
      val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 5000, now)
      return if (stats != null) {
        stats.maxByOrNull { it.lastTimeUsed }?.packageName ?: ""
      } else {
        ""
      }
    } catch (e: Exception) {
      return ""
    }
  }

  private fun installedLaunchableApps(): List<Map<String, String>> {
    val context = context()
    val pm = context.packageManager
    val homePackages = homePackages(pm)
    // The pipeline filters candidates, labels them, keeps the first entry per package and sorts
    // case-insensitively by label.
    return pm.getInstalledApplications(0)
      .asSequence()
      .filter { isUsageAnalyticsCandidate(context, pm, it, homePackages) }
      .map { app ->
        mapOf(
          "name" to app.loadLabel(pm).toString(),
          "pkg" to app.packageName,
        )
      }
      .distinctBy { it["pkg"] }
      .sortedBy { it["name"].orEmpty().lowercase() }
      .toList()
  }

  private fun isUsageAnalyticsCandidate(
    context: Context,
    pm: PackageManager,
    app: ApplicationInfo,
    homePackages: Set<String>,
  ): Boolean {
    // The name is trimmed and lowercased to match the lowercase exclusion lists and home set, and
    // a null package is rejected.
    val pkg = app.packageName?.trim()?.lowercase() ?: return false
    if (pkg == context.packageName) return false
    if (pkg in EXCLUDED_USAGE_PACKAGES) return false
    // Prefixes catch variants such as com.android.launcher3. The trailing dot in "com.transsion."
    // limits that entry to packages under that namespace.
    if (EXCLUDED_USAGE_PREFIXES.any { pkg.startsWith(it) }) return false
    // Launchers found at runtime are excluded even when neither list names them.
    if (pkg in homePackages) return false
    // Only packages with a launch intent count, which drops most background system packages. The
    // lookup takes the package name as installed, since package names are case-sensitive.
    return pm.getLaunchIntentForPackage(app.packageName) != null
  }

  private fun homePackages(pm: PackageManager): Set<String> {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    // API 33 added the ResolveInfoFlags overload; older releases use the deprecated int-flag form.
    val homes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
    } else {
      @Suppress("DEPRECATION")
      pm.queryIntentActivities(intent, 0)
    }
    // Names are normalized the same way as in isUsageAnalyticsCandidate so the set lookup matches.
    return homes.mapNotNull { it.activityInfo?.packageName?.trim()?.lowercase() }.toSet()
  }

  private fun startVpn() {
    val context = context()
    val intent = Intent(context, PrivomexVpnService::class.java).apply {
      action = "expo.modules.coldworkblocker.START"
    }
    // From Android O onward the service is started as a foreground service, and the platform
    // expects it to call startForeground soon after.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent)
    } else {
      context.startService(intent)
    }
  }

  private fun stopVpn() {
    val context = context()
    val intent = Intent(context, PrivomexVpnService::class.java).apply {
      action = "expo.modules.coldworkblocker.STOP"
    }
    // STOP is sent with plain startService on every version.
    context.startService(intent)
  }

  private fun context(): Context =
    appContext.reactContext ?: throw IllegalStateException("React context is not available")

  private fun hasUsageAccess(): Boolean {
    val context = context()
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    // The check uses this process's uid and package, and only MODE_ALLOWED counts as granted.
    val mode = appOps.checkOpNoThrow(
      AppOpsManager.OPSTR_GET_USAGE_STATS,
      Process.myUid(),
      context.packageName,
    )
    return mode == AppOpsManager.MODE_ALLOWED
  }

  private fun isAccessibilityServiceEnabled(): Boolean {
    val context = context()
    // The entry looks like "package/fully.qualified.ClassName". The secure setting holds such
    // entries separated by colons, and they are compared case-insensitively. A null setting means
    // none are enabled.
    val target = "${context.packageName}/${PrivomexAccessibilityService::class.java.name}"
    val enabledServices = Settings.Secure.getString(
      context.contentResolver,
      Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
    ) ?: return false
    val splitter = TextUtils.SimpleStringSplitter(':').apply { setString(enabledServices) }
    while (splitter.hasNext()) {
      if (splitter.next().equals(target, ignoreCase = true)) return true
    }
    return false
  }

  private fun isVpnPrepared(): Boolean =
    VpnService.prepare(context()) == null

  private fun isBatteryOptimizationIgnored(): Boolean {
    val context = context()
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
  }

  private fun areNotificationsEnabled(): Boolean {
    val manager = context().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return manager.areNotificationsEnabled()
  }

  private fun openVpnPermissionSettings() {
    val context = context()
    val prepareIntent = VpnService.prepare(context)
    // When consent is still needed, the system consent dialog is shown, using
    // startActivityForResult with VPN_REQUEST_CODE when an activity exists. Otherwise the app's
    // VPN settings page opens.
    if (prepareIntent != null) {
      val activity = appContext.currentActivity
      if (activity != null) {
        activity.startActivityForResult(prepareIntent, VPN_REQUEST_CODE)
      } else {
        prepareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(prepareIntent)
      }
      return
    }

    launchIntent(Intent(Settings.ACTION_VPN_SETTINGS))
  }

  private fun openBatteryOptimizationSettings() {
    val context = context()
    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
      // The package: URI makes the system prompt about this app only.
      data = Uri.parse("package:${context.packageName}")
    }
    launchIntent(intent)
  }

  private fun openNotificationSettings() {
    val context = context()
    // Android O added a per-app notification settings screen, and older versions fall back to the
    // app details page.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      }
    } else {
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:${context.packageName}")
      }
    }
    launchIntent(intent)
  }

  private fun openSettings(action: String) {
    launchIntent(Intent(action))
  }

  private fun launchIntent(intent: Intent) {
    val activity = appContext.currentActivity
    if (activity != null) {
      activity.startActivity(intent)
    } else {
      // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, and the
      // flag is added to the caller's intent object.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context().startActivity(intent)
    }
  }

  companion object {
    private const val VPN_REQUEST_CODE = 4812
    /**
     * Entries must stay lowercase, because candidates are lowercased before the lookup. This list
     * and the prefix list work alongside the runtime home query.
     */
    private val EXCLUDED_USAGE_PACKAGES = setOf(
      "android",
      "com.android.settings",
      "com.google.android.settings",
      "com.samsung.android.settings",
      "com.android.systemui",
      "com.android.launcher",
      "com.google.android.apps.nexuslauncher",
      "com.google.android.googlequicksearchbox",
      "com.sec.android.app.launcher",
      "com.miui.home",
      "com.oppo.launcher",
      "com.coloros.launcher",
      "com.huawei.android.launcher",
      "com.hihonor.android.launcher",
      "com.vivo.launcher",
      "com.oneplus.launcher",
      "com.realme.launcher",
      "com.motorola.launcher3",
      "com.microsoft.launcher",
    )
    private val EXCLUDED_USAGE_PREFIXES = listOf(
      "com.android.launcher",
      "com.google.android.launcher",
      "com.sec.android.app.launcher",
      "com.miui.home",
      "com.oppo.launcher",
      "com.coloros.launcher",
      "com.huawei.android.launcher",
      "com.hihonor.android.launcher",
      "com.vivo.launcher",
      "com.transsion.",
      "com.infinix.xoslauncher",
    )
  }
}
