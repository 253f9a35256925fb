package com.privomex.app

import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsTheAppAndReachesTheModuleThroughTheBridge() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost as ExpoReactHost

    host.callFunction("PrivomexBlocker", "startBlocking", listOf(listOf("com.example.game"), listOf("example.com"), emptyList<String>()))
    assertEquals(true, host.callFunction("PrivomexBlocker", "isBlocking", emptyList()))

    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
