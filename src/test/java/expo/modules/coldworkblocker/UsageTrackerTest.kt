/*
 * Checks that getUsageStats, called through the host with a day count of 3.0, reports each
 * installed app's foreground minutes per local calendar day, most-used first. It installs three
 * apps, then plants resume, pause and stop events around local midnights in Robolectric's
 * UsageStatsManager shadow. The whole returned list is compared at once, so keys, values and order
 * must all match.
 */
package expo.modules.coldworkblocker

import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsageTrackerTest {
  @Test
  fun usageStatsGiveMinutesPerDayMostUsedFirst() {
    val (_, host) = launchApp()
    install("com.example.chat", "Chat")
    install("com.example.game", "Game")
    install("com.example.maps", "Maps")
    val midnight = Calendar.getInstance().apply {
      set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    // day(back) clones midnight, so every call counts back from today's midnight rather than from
    // the result of an earlier call.
    fun day(back: Int) = (midnight.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -back) }.timeInMillis
    val minute = 60_000L
    val usage = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager::class.java))
    // Chat: 10 minutes yesterday. Game: across midnight, 30 minutes two days ago and 30 yesterday.
    usage.addEvent("com.example.chat", day(1) + 600 * minute, Event.ACTIVITY_RESUMED)
    usage.addEvent("com.example.chat", day(1) + 610 * minute, Event.ACTIVITY_PAUSED)
    usage.addEvent("com.example.game", day(1) - 30 * minute, Event.ACTIVITY_RESUMED)
    usage.addEvent("com.example.game", day(1) + 30 * minute, Event.ACTIVITY_STOPPED)

    // The keys run oldest first: keys[0] is two days ago and keys[2] is today.
    val keys = (2 downTo 0).map { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day(it)) }
    // Maps has no events and is left out of the expected list. Game's 60 minutes rank above Chat's
    // 10, and days without use still appear as 0.0.
    assertEquals(listOf(
      mapOf("pkg" to "com.example.game", "name" to "Game", "days" to mapOf(keys[0] to 30.0, keys[1] to 30.0, keys[2] to 0.0)),
      mapOf("pkg" to "com.example.chat", "name" to "Chat", "days" to mapOf(keys[0] to 0.0, keys[1] to 10.0, keys[2] to 0.0)),
    ), host.call("getUsageStats", 3.0))
  }
}
