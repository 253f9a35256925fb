/*
 * Shows a full-screen native overlay whose content onCreate picks from the reason extra. An
 * uninstall reason gets a bordered card. A limit reason gets a time's-up screen with a delayed
 * bypass button. A short-form reason, a missing reason or any other reason gets a simple locked
 * screen. Every screen is built in code as a vertical LinearLayout and installed through attach.
 * Most exits go through returnHome, which opens the home screen and removes this task. The limit
 * screen's bypass button is the exception: it records a bypass in BlockState and only closes the
 * task.
 */
package expo.modules.coldworkblocker

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * "Block and close": a native full-screen overlay. The reason it shows is
 * passed in via the intent.
 */
class BlockActivity : Activity() {
  companion object {
    // True while the overlay is resumed (on top).
    @Volatile
    var isShowing = false
    const val EXTRA_REASON = "reason"
    const val EXTRA_PACKAGE = "package"
    const val EXTRA_SHORT_FORM_LABEL = "short_form_label"
    const val REASON_UNINSTALL = "uninstall"
    const val REASON_LIMIT = "limit"
    const val REASON_SHORT_FORM = "short_form"
  }

  /**
   * Colours are parsed once for each instance. bg is also the text colour of buttons drawn on the
   * accent background.
   */
  private val bg = Color.parseColor("#020409")
  private val panel = Color.parseColor("#0b0f19")
  private val accent = Color.parseColor("#ffffff")
  private val muted = Color.parseColor("#8a8a8a")
  private val border = Color.parseColor("#263043")

  override fun onResume() {
    super.onResume()
    // The flag is set on resume and cleared on pause. It reads false whenever another activity
    // covers this one, even if this one is still alive.
    isShowing = true
  }

  override fun onPause() {
    super.onPause()
    isShowing = false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A null intent, or a reason that is missing or unknown, falls through to else and shows the
    // generic "Locked in." screen.
    when (intent?.getStringExtra(EXTRA_REASON)) {
      REASON_UNINSTALL -> buildSimpleScreen(uninstall = true)
      REASON_LIMIT -> buildLimitScreen()
      REASON_SHORT_FORM -> buildSimpleScreen(uninstall = false, shortFormLabel = intent?.getStringExtra(EXTRA_SHORT_FORM_LABEL))
      else -> buildSimpleScreen(uninstall = false)
    }
  }

  /**
   * The handler runs on the main looper, so countdown ticks update views on the UI thread.
   * onDestroy clears it.
   */
  private val countdownHandler = Handler(Looper.getMainLooper())

  private fun buildSimpleScreen(uninstall: Boolean, shortFormLabel: String? = null) {
    if (uninstall) {
      buildUninstallScreen()
      return
    }

    val root = rootLayout()
    root.addView(tagView())

    val title = TextView(this).apply {
      // For a short-form label such as "Reels", the title reads "Reels is blocked.". A null label
      // keeps "Locked in.".
      text = when {
        shortFormLabel != null -> "$shortFormLabel is blocked."
        else -> "Locked in."
      }
      setTextColor(Color.WHITE); textSize = 34f; gravity = Gravity.CENTER
      setPadding(0, dp(16), 0, dp(12))
    }
    root.addView(title)

    val body = TextView(this).apply {
      text = when {
        uninstall -> "Uninstall protection is on. Turn it off inside PrivoMex first, then you can remove the app."
        shortFormLabel != null -> "You chose to block this for your session. The rest of the app is still available — go back and stay focused."
        else -> "This app is blocked while your focus session is running. Stay with the work — you chose this."
      }
      setTextColor(muted); textSize = 16f; gravity = Gravity.CENTER
    }
    root.addView(body)

    root.addView(Button(this).apply {
      text = "Back to focus"
      setTextColor(bg); setBackgroundColor(accent); isAllCaps = false
      setPadding(dp(28), dp(14), dp(28), dp(14))
      setOnClickListener { returnHome() }
    }, topMargin(dp(32)))

    attach(root)
  }

  private fun buildUninstallScreen() {
    val root = rootLayout()

    // The card gets a rounded panel background with a 1dp border, and it is later stretched to the
    // full width of the root.
    val card = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(dp(24), dp(26), dp(24), dp(24))
      background = roundedBackground(panel, dp(24), border, dp(1))
    }

    card.addView(TextView(this).apply {
      text = "!"
      setTypeface(Typeface.DEFAULT_BOLD)
      setTextColor(bg)
      textSize = 22f
      gravity = Gravity.CENTER
      // The badge is given a fixed 58x58dp box so that its rounded accent square stays square.
      background = roundedBackground(accent, dp(18), Color.TRANSPARENT, 0)
    }, fixedSize(dp(58), dp(58)))

    card.addView(TextView(this).apply {
      text = "UNINSTALL PROTECTION"
      setTypeface(Typeface.DEFAULT_BOLD)
      setTextColor(accent)
      letterSpacing = 0.18f
      textSize = 11f
      gravity = Gravity.CENTER
    }, topMargin(dp(18)))

    card.addView(TextView(this).apply {
      text = "You can't uninstall right now"
      setTypeface(Typeface.DEFAULT_BOLD)
      setTextColor(Color.WHITE)
      textSize = 30f
      gravity = Gravity.CENTER
      setPadding(0, dp(12), 0, dp(12))
    })

    card.addView(TextView(this).apply {
      text = "Uninstall protection is on. To remove PrivoMex, open the app and switch off Uninstall Protection first — then you can uninstall it. There's no way to turn it off from this screen."
      setTextColor(Color.parseColor("#b6bdca"))
      textSize = 16f
      gravity = Gravity.CENTER
      setLineSpacing(dp(4).toFloat(), 1f)
    })

    card.addView(Button(this).apply {
      text = "Back to focus"
      setTypeface(Typeface.DEFAULT_BOLD)
      setTextColor(bg)
      background = roundedBackground(accent, dp(18), Color.TRANSPARENT, 0)
      isAllCaps = false
      setPadding(dp(28), dp(14), dp(28), dp(14))
      setOnClickListener { returnHome() }
    }, topMargin(dp(26)))

    root.addView(card, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ))

    attach(root)
  }

  private fun buildLimitScreen() {
    // A missing package becomes an empty string, and appLabel turns that into "this app".
    val pkg = intent?.getStringExtra(EXTRA_PACKAGE) ?: ""
    val appName = appLabel(pkg)

    val root = rootLayout()
    root.addView(tagView())

    root.addView(TextView(this).apply {
      text = "Time's up."
      setTextColor(Color.WHITE); textSize = 34f; gravity = Gravity.CENTER
      setPadding(0, dp(16), 0, dp(12))
    })

    root.addView(TextView(this).apply {
      text = "You've used all your time on $appName today. Sit with the urge for a few seconds before you decide."
      setTextColor(muted); textSize = 16f; gravity = Gravity.CENTER
    })

    root.addView(Button(this).apply {
      text = "Back to home"
      setTextColor(bg); setBackgroundColor(accent); isAllCaps = false
      setPadding(dp(28), dp(14), dp(28), dp(14))
      setOnClickListener { returnHome() }
    }, topMargin(dp(32)))

    // "Give up" — enabled only once the 5-second countdown hits zero.
    val giveIn = Button(this).apply {
      setTextColor(accent); setBackgroundColor(Color.TRANSPARENT); isAllCaps = false
      setPadding(dp(28), dp(14), dp(28), dp(14))
      // The button starts disabled and dimmed. Only startCountdown enables it and restores full
      // opacity.
      isEnabled = false; alpha = 0.4f
      setOnClickListener {
        // This stores a bypass for pkg that ends BYPASS_GRACE_MS from now. Unlike the other
        // buttons, it closes the task without launching the home screen.
        BlockState.setBypass(this@BlockActivity, pkg, System.currentTimeMillis() + BlockState.BYPASS_GRACE_MS)
        finishAndRemoveTask()
      }
    }
    root.addView(giveIn, topMargin(dp(8)))

    startCountdown(giveIn)

    attach(root)
  }

  /** Count down on a main-thread handler; enable "Give up" at zero. */
  private fun startCountdown(giveIn: Button) {
    // With 5 seconds, the first run shows "Give up in 5s" at once. Runs two to five show 4s, 3s,
    // 2s and 1s, one second apart. The sixth run, about 5 seconds after the first, finds 0 and
    // enables the button.
    val totalSeconds = 5
    // The Runnable captures remaining, so each countdown keeps its own counter.
    var remaining = totalSeconds
    val tick = object : Runnable {
      override fun run() {
        if (remaining <= 0) {
          giveIn.text = "Give up"
          giveIn.isEnabled = true
          giveIn.alpha = 1f
          return
        }
        giveIn.text = "Give up in ${remaining}s"
        remaining -= 1
        countdownHandler.postDelayed(this, 1000L)
      }
    }
    // The first tick is posted without delay, so the label appears immediately instead of after
    // one second.
    countdownHandler.post(tick)
  }

  private fun appLabel(pkg: String): String {
    // A blank package name, or any failed lookup such as an uninstalled package throwing
    // NameNotFoundException, falls back to "this app".
    if (pkg.isBlank()) return "this app"
    return try {
      val info = packageManager.getApplicationInfo(pkg, 0)
      packageManager.getApplicationLabel(info).toString()
    } catch (e: Exception) {
      "this app"
    }
  }

  override fun onBackPressed() {
    // A back press on a block screen returns home rather than into the app.
    returnHome()
  }

  override fun onDestroy() {
    // Dropping all pending callbacks stops a queued tick from updating views after the activity is
    // destroyed.
    countdownHandler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  private fun rootLayout(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
    setBackgroundColor(bg)
    setPadding(dp(32), dp(32), dp(32), dp(32))
  }

  private fun tagView(): TextView = TextView(this).apply {
    text = "PRIVOMEX"; setTextColor(accent); letterSpacing = 0.3f
    textSize = 13f; gravity = Gravity.CENTER
  }

  /**
   * Width and height both wrap content, and only the top margin changes between callers.
   */
  private fun topMargin(margin: Int): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = margin }

  private fun fixedSize(width: Int, height: Int): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(width, height)

  private fun roundedBackground(color: Int, radius: Int, strokeColor: Int, strokeWidth: Int): GradientDrawable =
    GradientDrawable().apply {
      setColor(color)
      cornerRadius = radius.toFloat()
      // A stroke width of zero skips the stroke and leaves a plain filled shape.
      if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
    }

  private fun attach(root: LinearLayout) {
    setContentView(root, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT
    ))
  }

  private fun returnHome() {
    val home = Intent(Intent.ACTION_MAIN).apply {
      addCategory(Intent.CATEGORY_HOME)
      // NEW_TASK lets the home activity start from this activity's context in its own task.
      // finishAndRemoveTask then closes the overlay's task.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    startActivity(home)
    finishAndRemoveTask()
  }

  /**
   * Converts dp to pixels by multiplying by the screen density and truncating the result. For
   * example, 32dp at density 2.625 gives 84 pixels.
   */
  private fun dp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()
}
