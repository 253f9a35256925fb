/*
 * Keeps the user out of blocked apps, short-form video screens and apps past their daily limit by
 * launching BlockActivity over them, driven by accessibility events and a polling loop. Each event
 * or timer run reloads BlockState, tries an outright block, and only when nothing was blocked
 * records foreground time with UsageTracker and checks the limit. A 250 ms one-shot check and a
 * 750 ms repeating tick run on the main-thread handler, each guarded by a flag so at most one of
 * each is queued. The companion holds the connected instance so other code can restart the
 * monitor.
 */
package expo.modules.coldworkblocker

import android.accessibilityservice.AccessibilityService
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Locale

class PrivomexAccessibilityService : AccessibilityService() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * True while a tick chain is queued; it is cleared only when a tick finds nothing to enforce,
   * which lets startForegroundMonitor start a new chain.
   */
  private var foregroundMonitorRunning = false
  /**
   * Set from scheduling the delayed check until it runs, so a burst of events queues one check
   * rather than many.
   */
  private var foregroundCheckPending = false

  override fun onServiceConnected() {
    // Published before the monitor starts so requestForegroundMonitor can reach this instance.
    activeService = this
    BlockState.refresh(this)
    startForegroundMonitor()
    super.onServiceConnected()
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    BlockState.refresh(this)
    // Uninstall protection runs before the active/limits exit, so it applies even when no blocking
    // or limits are configured.
    if (guardUninstall(event)) return
    if (!BlockState.active && !BlockState.hasLimits) return

    val pkg = event?.packageName?.toString()
    // Usage is recorded only when blocking is off or blockIfNeeded launched nothing; after a block
    // screen is launched, no recording or rescheduling happens for this event.
    if (!BlockState.active || pkg.isNullOrBlank() || !blockIfNeeded(pkg)) {
      if (!pkg.isNullOrBlank()) {
        UsageTracker.recordForeground(this, pkg, BlockState.appLimits.keys)
        enforceLimit(pkg)
      }
      // Rechecks 250 ms later using the active window or usage events rather than this event's
      // package.
      scheduleForegroundCheck()
      startForegroundMonitor()
    }
  }

  private fun guardUninstall(event: AccessibilityEvent?): Boolean {
    if (!BlockState.uninstallProtection) return false

    val pkg = event?.packageName?.toString().orEmpty()
    // Events from this app itself, including BlockActivity, never trigger protection.
    if (pkg == packageName) return false
    // Acts only when the active window mentions privomex, so uninstalling or managing other apps
    // is left alone.
    if (!windowMentionsPrivomex()) return false

    val className = event?.className?.toString().orEmpty()
    val looksLikeDeviceAdmin = className.contains("DeviceAdmin", true) || windowContains("device admin")
    val looksLikeUninstall = pkg.contains("packageinstaller", true) ||
      pkg.contains("permissioncontroller", true) ||
      className.contains("Uninstall", true) ||
      windowContains("uninstall")

    if (!looksLikeDeviceAdmin && !looksLikeUninstall) return false

    // Returning true while the block screen is already up still stops the caller's normal
    // handling, without launching a second copy.
    if (BlockActivity.isShowing) return true

    // Goes home first so the settings or installer screen is left before the block screen opens.
    performGlobalAction(GLOBAL_ACTION_HOME)
    startActivity(
      Intent(this, BlockActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        putExtra(BlockActivity.EXTRA_REASON, BlockActivity.REASON_UNINSTALL)
      }
    )
    return true
  }

  private fun windowMentionsPrivomex(): Boolean = nodeMentionsPrivomex(rootInActiveWindow)

  private fun windowContains(needle: String): Boolean {
    return nodeContains(rootInActiveWindow, needle.lowercase(Locale.ROOT))
  }

  /**
   * Depth-first search of the whole node tree, with no depth limit, for the lowercase word in text
   * or content description.
   */
  private fun nodeMentionsPrivomex(node: AccessibilityNodeInfo?): Boolean {
    if (node == null) return false
    val text = node.text?.toString()?.lowercase(Locale.ROOT).orEmpty()
    val desc = node.contentDescription?.toString()?.lowercase(Locale.ROOT).orEmpty()
    if (text.contains("privomex") || desc.contains("privomex")) return true
    for (i in 0 until node.childCount) {
      if (nodeMentionsPrivomex(node.getChild(i))) return true
    }
    return false
  }

  /**
   * The needle must already be lowercase; windowContains does that before calling.
   */
  private fun nodeContains(node: AccessibilityNodeInfo?, needle: String): Boolean {
    if (node == null) return false
    val text = node.text?.toString()?.lowercase(Locale.ROOT).orEmpty()
    val desc = node.contentDescription?.toString()?.lowercase(Locale.ROOT).orEmpty()
    if (text.contains(needle) || desc.contains(needle)) return true
    for (i in 0 until node.childCount) {
      if (nodeContains(node.getChild(i), needle)) return true
    }
    return false
  }

  /**
   * Returns true only when a block screen was launched; false for this app, while BlockActivity is
   * showing, or when nothing matches, and callers take false as the cue to record usage and check
   * limits.
   */
  private fun blockIfNeeded(pkg: String): Boolean {
    if (pkg == packageName) return false
    if (BlockActivity.isShowing) return false
    // A fully blocked package wins over the short-form check and launches with no reason extra.
    if (BlockState.isPackageBlocked(pkg)) {
      startActivity(
        Intent(this, BlockActivity::class.java).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
      )
      return true
    }

    val shortFormLabel = shortFormLabelFor(pkg) ?: return false
    startActivity(
      Intent(this, BlockActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra(BlockActivity.EXTRA_REASON, BlockActivity.REASON_SHORT_FORM)
        putExtra(BlockActivity.EXTRA_SHORT_FORM_LABEL, shortFormLabel)
      }
    )
    return true
  }

  /**
   * Only these two packages are recognised; each needs its target enabled in BlockState and a
   * matching signal in the current window.
   */
  private fun shortFormLabelFor(pkg: String): String? {
    return when (pkg.lowercase(Locale.ROOT)) {
      "com.google.android.youtube" -> {
        if (BlockState.isShortFormTargetBlocked("youtube_shorts") &&
          detectShortFormContent("shorts", "reel")
        ) {
          "YouTube Shorts"
        } else {
          null
        }
      }
      "com.instagram.android" -> {
        if (BlockState.isShortFormTargetBlocked("instagram_reels") &&
          detectShortFormContent("reels", "reel")
        ) {
          "Instagram Reels"
        } else {
          null
        }
      }
      else -> null
    }
  }

  private fun detectShortFormContent(tabNeedle: String, viewIdHint: String): Boolean {
    val root = rootInActiveWindow ?: return false
    return scanForShortFormSignal(root, tabNeedle, viewIdHint, 0)
  }

  private fun scanForShortFormSignal(
    node: AccessibilityNodeInfo?,
    tabNeedle: String,
    viewIdHint: String,
    depth: Int
  ): Boolean {
    // Nodes deeper than 20 levels are not inspected, which bounds the recursion.
    if (node == null || depth > 20) return false
    val text = node.text?.toString()?.lowercase(Locale.ROOT).orEmpty()
    val desc = node.contentDescription?.toString()?.lowercase(Locale.ROOT).orEmpty()
    val viewId = node.viewIdResourceName?.lowercase(Locale.ROOT).orEmpty()
    // A text match counts only on a selected node, while a view id containing either hint matches
    // regardless of selection; for YouTube a view id such as "reel_player" is enough.
    if ((text.contains(tabNeedle) || desc.contains(tabNeedle)) && node.isSelected) return true
    if (viewId.contains(viewIdHint)) return true
    if (viewId.contains(tabNeedle)) return true
    for (i in 0 until node.childCount) {
      if (scanForShortFormSignal(node.getChild(i), tabNeedle, viewIdHint, depth + 1)) return true
    }
    return false
  }

  private fun enforceLimit(pkg: String) {
    if (pkg == packageName || BlockActivity.isShowing) return
    if (!BlockState.isPackageLimited(pkg)) return
    val now = System.currentTimeMillis()
    // An active bypass for this package skips the limit entirely.
    if (BlockState.isBypassed(pkg, now)) return
    val todayMs = UsageTracker.todayForegroundMillis(this, pkg)
    val limitMs = BlockState.limitMinutesFor(pkg) * 60_000L
    // A zero limit never triggers; a 30-minute limit is 1,800,000 ms and blocks once today's total
    // reaches that.
    if (limitMs in 1..todayMs) {
      startActivity(
        Intent(this, BlockActivity::class.java).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          putExtra(BlockActivity.EXTRA_REASON, BlockActivity.REASON_LIMIT)
          putExtra(BlockActivity.EXTRA_PACKAGE, pkg)
        }
      )
    }
  }

  private fun scheduleForegroundCheck() {
    if (foregroundCheckPending) return
    foregroundCheckPending = true
    handler.postDelayed({
      foregroundCheckPending = false
      BlockState.refresh(this)
      if (!BlockState.active && !BlockState.hasLimits) return@postDelayed

      val pkg = getForegroundPackage()
      if (pkg.isNotBlank()) {
        // With blocking inactive only limits apply, so blockIfNeeded is not consulted.
        if (!BlockState.active || !blockIfNeeded(pkg)) {
          UsageTracker.recordForeground(this, pkg, BlockState.appLimits.keys)
          enforceLimit(pkg)
        }
      }
    }, 250)
  }

  private fun startForegroundMonitor() {
    if (foregroundMonitorRunning) return
    foregroundMonitorRunning = true
    scheduleForegroundMonitorTick()
  }

  private fun scheduleForegroundMonitorTick() {
    handler.postDelayed({
      BlockState.refresh(this)
      // The loop stops itself when nothing needs enforcing, clearing the flag so it can be
      // restarted later.
      if (!BlockState.active && !BlockState.hasLimits) {
        foregroundMonitorRunning = false
        return@postDelayed
      }

      val pkg = getForegroundPackage()
      if (pkg.isNotBlank() && (!BlockState.active || !blockIfNeeded(pkg))) {
        UsageTracker.recordForeground(this, pkg, BlockState.appLimits.keys)
        enforceLimit(pkg)
      }
      // Re-posts itself, so ticks repeat every 750 ms until the check above ends them or onDestroy
      // removes the callbacks.
      scheduleForegroundMonitorTick()
    }, 750)
  }

  private fun getForegroundPackage(): String {
    // The active window's package is preferred; usage events are read only when it is missing or
    // blank.
    rootInActiveWindow?.packageName?.toString()
      ?.takeIf { it.isNotBlank() }
      ?.let { return it }

    // Fall back to the most recently resumed app from the last 10 seconds of usage events.
    return try {
      // Any failure here, including an unavailable service, yields an empty string, which callers
      // treat as no foreground app.
      val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return ""
      val endTime = System.currentTimeMillis()
      val startTime = endTime - 10_000
      val events = usageStatsManager.queryEvents(startTime, endTime)
      val event = UsageEvents.Event()
      var lastResumed = ""
      while (events.hasNextEvent()) {
        events.getNextEvent(event)
        if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
          lastResumed = event.packageName ?: continue
        } else if (event.eventType == UsageEvents.Event.ACTIVITY_PAUSED && lastResumed == event.packageName) {
          lastResumed = ""
        }
      }
      lastResumed
    } catch (_: Exception) {
      ""
    }
  }

  override fun onInterrupt() = Unit

  override fun onDestroy() {
    // Clears the reference only if it still points at this instance, so a newer connected instance
    // is not dropped.
    if (activeService === this) {
      activeService = null
    }
    // Drops any queued check or tick so none runs after the service is gone.
    handler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  companion object {
    /**
     * Volatile so a write made in the service callbacks is visible to requestForegroundMonitor
     * callers on any thread.
     */
    @Volatile
    private var activeService: PrivomexAccessibilityService? = null

    /**
     * Does nothing when no service is connected, and nothing more if a tick chain is already
     * running.
     */
    fun requestForegroundMonitor() {
      activeService?.startForegroundMonitor()
    }
  }
}
