package expo.modules.coldworkblocker

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlockActivityTest {
  @Test
  fun backButtonAndBackKeyGoHomeAndLeaveRecents() {
    val limit = Intent(RuntimeEnvironment.getApplication(), BlockActivity::class.java)
      .putExtra("reason", "limit").putExtra("package", "com.example.game")
    for (leave in listOf<(BlockActivity) -> Unit>(
      { it.textViews().getValue("Back to home").performClick() },
      { it.onBackPressed() },
    )) {
      val screen = Robolectric.buildActivity(BlockActivity::class.java, limit).setup()
      leave(screen.get())
      val home = shadowOf(screen.get()).nextStartedActivity
      assertEquals(Intent.ACTION_MAIN, home.action)
      assertEquals(setOf(Intent.CATEGORY_HOME), home.categories)
      assertTrue(screen.get().isFinishing)
      screen.pause().stop().destroy()
    }
  }
}
