// The start: launches the app under Robolectric, Android's host here, then plays the JavaScript
// app's part. Each line of standard input is a function's name and its arguments as JSON, e.g.
//   startBlocking ["com.example.game"] ["example.com"] ["youtube_shorts"]
// The call goes to the module through the Expo stand-in's bridge and its result is printed as JSON.
package com.privomex.app

import expo.modules.ExpoReactHost
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

fun main() {
  val result = JUnitCore().run(StartSession::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost as ExpoReactHost
    System.`in`.bufferedReader().forEachLine { line ->
      if (line.isBlank()) return@forEachLine
      val output = try {
        val tokener = JSONTokener(line.trim().substringAfter(' ', ""))
        val args = mutableListOf<Any?>()
        while (tokener.more()) args += fromJson(tokener.nextValue())
        val result = JSONObject.wrap(host.callFunction("PrivomexBlocker", line.trim().substringBefore(' '), args))
        if (result is String) JSONObject.quote(result) else result?.toString() ?: "null"
      } catch (e: Exception) {
        JSONObject().put("error", e.toString()).toString()
      }
      println(output)
    }
  }

  /** As JavaScript values arrive: numbers as Double, arrays as List, objects as Map. */
  private fun fromJson(value: Any?): Any? = when (value) {
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is Number -> value.toDouble()
    JSONObject.NULL -> null
    else -> value
  }
}
