package com.privomex.app

import expo.modules.coldworkblocker.call
import expo.modules.coldworkblocker.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsTheAppAndReachesTheModuleThroughTheBridge() {
    val (activity, host) = launchApp()
    assertTrue(activity.application is MainApplication)

    host.call("startBlocking", listOf("com.example.game"), listOf("example.com"), emptyList<String>())
    assertEquals(true, host.call("isBlocking"))

    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
