package expo.modules.coldworkblocker

import android.accessibilityservice.AccessibilityService
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivomexAccessibilityServiceTest {
  private val application = shadowOf(RuntimeEnvironment.getApplication())
  private val host = launchApp().second
  private val controller = Robolectric.buildService(PrivomexAccessibilityService::class.java).create()
  private val service = controller.get()

  private fun open(pkg: String) = service.onAccessibilityEvent(
    AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }
  )

  private fun window(pkg: String, vararg children: AccessibilityNodeInfo) =
    shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply {
      packageName = pkg
      children.forEach { shadowOf(this).addChild(it) }
    })

  private fun node(text: String? = null, selected: Boolean = false, viewId: String? = null) =
    AccessibilityNodeInfo.obtain().apply { this.text = text; isSelected = selected; viewIdResourceName = viewId }

  /** The texts of the block screen that the next started intent opens; the screen is closed again. */
  private fun nextScreen(): Set<String>? {
    val intent = application.nextStartedActivity ?: return null
    assertEquals(BlockActivity::class.java.name, intent.component?.className)
    val screen = Robolectric.buildActivity(BlockActivity::class.java, intent).setup()
    return screen.get().textViews().keys.also { screen.pause().stop().destroy() }
  }

  @Test
  fun blockedAppOpensLockedInDuringASessionOnly() {
    host.call("startBlocking", listOf("com.example.game"), emptyList<String>(), emptyList<String>())
    open("com.privomex.app")
    assertNull(nextScreen())
    open("com.example.game")
    assertTrue("Locked in." in nextScreen()!!)

    host.call("stopBlocking")
    open("com.example.game")
    assertNull(nextScreen())
  }

  @Test
  fun shortFormIsBlockedOnlyWhenTheWindowShowsIt() {
    host.call("startBlocking", emptyList<String>(), emptyList<String>(), listOf("youtube_shorts", "instagram_reels"))
    window("com.google.android.youtube", node(text = "Shorts", selected = false))
    open("com.google.android.youtube")
    assertNull(nextScreen())

    window("com.google.android.youtube", node(text = "Home"), node(text = "Shorts", selected = true))
    open("com.google.android.youtube")
    assertTrue("YouTube Shorts is blocked." in nextScreen()!!)

    window("com.instagram.android", node(viewId = "com.instagram.android:id/clips_viewer_reels"))
    open("com.instagram.android")
    assertTrue("Instagram Reels is blocked." in nextScreen()!!)
  }

  @Test
  fun uninstallScreensThatMentionPrivomexAreSentHome() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(PrivomexAdminReceiver.componentName(app))
    host.call("requestUninstallProtection")

    window("com.google.android.packageinstaller", node(text = "Do you want to uninstall this app?"), node(text = "Chat"))
    open("com.google.android.packageinstaller")
    assertNull(nextScreen())
    assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())

    window("com.google.android.packageinstaller", node(text = "Do you want to uninstall this app?"), node(text = "PrivoMex"))
    open("com.google.android.packageinstaller")
    assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
    assertTrue("You can't uninstall right now" in nextScreen()!!)
  }

  @Test
  fun limitedAppGetsTimesUpAtItsLimitAndGivingUpLetsItThrough() {
    install("com.example.game", "Game")
    host.call("setAppLimits", mapOf("com.example.game" to 1.0))
    PrivomexAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
      .apply { isAccessible = true }.invoke(service)
    window("com.example.game")
    val looper = shadowOf(Looper.getMainLooper())
    looper.idleFor(Duration.ofSeconds(50))
    assertNull(application.nextStartedActivity)

    looper.idleFor(Duration.ofSeconds(15))
    val intent: Intent = application.nextStartedActivity
    assertEquals("com.example.game", intent.getStringExtra("package"))
    application.clearNextStartedActivities()
    val screen = Robolectric.buildActivity(BlockActivity::class.java, intent).setup()
    val giveUp = screen.get().textViews().getValue("Give up in 5s")
    assertTrue("Time's up." in screen.get().textViews())
    // A second at a time, as the countdown ticks.
    repeat(4) { looper.idleFor(Duration.ofSeconds(1)) }
    assertEquals("Give up in 1s", giveUp.text.toString())
    assertFalse(giveUp.isEnabled)
    looper.idleFor(Duration.ofSeconds(1))
    assertEquals("Give up", giveUp.text.toString())
    assertTrue(giveUp.isEnabled)

    giveUp.performClick()
    assertTrue(screen.get().isFinishing)
    screen.pause().stop().destroy()
    looper.idleFor(Duration.ofSeconds(30))
    assertNull(application.nextStartedActivity)
    controller.destroy()
  }
}
