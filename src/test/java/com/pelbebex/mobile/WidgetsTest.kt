/*
 * Robolectric tests for the home-screen widgets and the WidgetAction activity their buttons start.
 * Widgets are pinned through the shadow AppWidgetManager and drawn from the snapshot that
 * Widgets.save stores, and the drawn views are read back after each Widgets.refreshAll. The tap
 * tests start WidgetAction directly. When warm() has set the PlaybackService hooks, commands land
 * in sent; otherwise the app is opened with a "widget" extra. These tests share static state in
 * PlaybackService and MainActivity, so each test begins with resetStatics.
 */
package com.pelbebex.mobile

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
  /**
   * Holds the commands and play requests that the hooks from warm() record, in the order they are
   * sent.
   */
  private val sent = ArrayList<String>()

  /**
   * Clears the statics before every test, so a test does not start with hooks or a playing flag
   * left by an earlier one.
   */
  @Before fun fresh() = resetStatics()

  /**
   * This returns a lambda rather than a view, and each call re-reads getViewFor(id). Checks made
   * after refreshAll therefore see the redrawn layout, not a stale copy.
   */
  private fun pin(kind: Class<out android.appwidget.AppWidgetProvider>, layout: Int) =
    widgets.createWidget(kind, layout).let { id -> { widgets.getViewFor(id) } }
  private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
  /**
   * Compares an image by the resource id its drawable was loaded from.
   */
  private fun View.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
  /**
   * The widget treats a snapshot saved as playing as live only once the service has been created,
   * as the card clock test shows.
   */
  private fun live() { createdService() }
  /**
   * These hooks make a tap count as reaching a running page: commands are stored as-is and play
   * requests as "kind arg".
   */
  private fun warm() {
    PlaybackService.onCmd = { cmd, _ -> sent.add(cmd) }
    PlaybackService.onPlayReq = { kind, arg -> sent.add("$kind $arg") }
  }
  private fun tap(action: String) =
    Robolectric.buildActivity(WidgetAction::class.java, Intent(app, WidgetAction::class.java).setAction("w.$action")).setup().get()
  /**
   * Pops the next started activity, so the same start is never read twice; gives null when nothing
   * was started.
   */
  private fun opened() = shadowOf(app).nextStartedActivity?.getStringExtra("widget")

  @Test fun eachKindIsDrawnFromTheSnapshotOrItsDefaults() {
    val strip = pin(StripWidget::class.java, R.layout.widget_pelbebex_strip)
    val card = pin(CardWidget::class.java, R.layout.widget_pelbebex_card)
    val quick = pin(QuickWidget::class.java, R.layout.widget_pelbebex_quick)
    assertEquals(listOf("PELBEBEX", "Tap play to start"), listOf(strip().text(R.id.w_title), strip().text(R.id.w_artist)))
    assertEquals(R.mipmap.ic_launcher, strip().image(R.id.w_cover))
    assertEquals(View.GONE, card().findViewById<View>(R.id.w_album).visibility)
    assertEquals(listOf("Your last song", "Resume"), listOf(quick().text(R.id.w_sub), quick().text(R.id.w_resume_txt)))
    live()
    // The progress bar uses a scale of 1000: 90,000 of 180,000 ms gives 500, and 180,000 ms is
    // shown as "3:00".
    Widgets.save(app, "Song", "Singer", true, 90_000, 180_000)
    Widgets.refreshAll(app)
    assertEquals(listOf("Song", "Singer"), listOf(card().text(R.id.w_title), card().text(R.id.w_artist)))
    assertEquals(android.R.drawable.ic_media_pause, strip().image(R.id.w_play))
    assertEquals("3:00", card().text(R.id.w_total))
    assertEquals(500, card().findViewById<ProgressBar>(R.id.w_progress).progress)
    assertEquals(listOf("Song", "Pause"), listOf(quick().text(R.id.w_sub), quick().text(R.id.w_resume_txt)))
  }

  @Test fun cardClockAdvancesOnlyWhileLiveAndStopsAtTheDuration() {
    val card = pin(CardWidget::class.java, R.layout.widget_pelbebex_card)
    // Moves the clock forward, redraws, and returns progress in thousandths of the duration.
    fun after(seconds: Long): Int {
      idleFor(seconds * 1000); Widgets.refreshAll(app)
      return card().findViewById<ProgressBar>(R.id.w_progress).progress
    }
    Widgets.save(app, "Song", "Singer", true, 10_000, 65_000)
    assertEquals(153, after(20))                      // saved as playing, but no service: not live
    live()
    assertEquals(461, after(0))                       // 30 s of 65
    assertEquals(SystemClock.elapsedRealtime() - 30_000, card().findViewById<Chronometer>(R.id.w_elapsed).base)
    assertEquals("1:05", card().text(R.id.w_total))
    // Reaching 130 s of a 65 s song clamps progress to 1000, and the chronometer base to the full
    // duration.
    assertEquals(1000, after(100))
    assertEquals(SystemClock.elapsedRealtime() - 65_000, card().findViewById<Chronometer>(R.id.w_elapsed).base)
    // 3,725,000 ms is 1 h 2 min 5 s, which gives the hour form "1:02:05".
    Widgets.save(app, "Long", "Singer", false, 0, 3_725_000)
    Widgets.refreshAll(app)
    assertEquals("1:02:05", card().text(R.id.w_total))
  }

  @Test fun eachButtonReachesWidgetActionWithItsAction() {
    val card = pin(CardWidget::class.java, R.layout.widget_pelbebex_card)()
    val quick = pin(QuickWidget::class.java, R.layout.widget_pelbebex_quick)()
    val buttons = listOf(card to R.id.w_prev, card to R.id.w_play, card to R.id.w_next, card to R.id.w_text,
      card to R.id.w_shuffle, card to R.id.w_keep, quick to R.id.w_shuffleall, quick to R.id.w_resume)
    // Each click starts one activity, and these are popped in button order.
    val reached = buttons.map { (v, id) ->
      v.findViewById<View>(id).performClick()
      shadowOf(app).nextStartedActivity.let { "${it.component!!.shortClassName} ${it.action}" }
    }
    assertEquals(listOf("prev", "toggle", "next", "open", "shuffle", "keepgoing", "shuffleall", "resume").map { ".WidgetAction w.$it" }, reached)
  }

  @Test fun warmTapsGoStraightToThePage() {
    warm()
    PlaybackService.playing = true
    val tapped = listOf("next", "toggle", "keepgoing").map { tap(it) }
    // With playing set, toggle is sent as "pause".
    assertEquals(listOf("next", "pause", "keepgoing"), sent)
    assertTrue(tapped.all { it.isFinishing })
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test fun aPlayTapWatchesForPlaybackForThreeSecondsThenOpensTheApp() {
    warm()
    var woken = false
    MainActivity.wakePage = { woken = true }
    val resumed = tap("resume")
    PlaybackService.playing = true
    idleFor(250)
    assertTrue(woken && resumed.isFinishing)
    assertNull(shadowOf(app).nextStartedActivity)
    PlaybackService.playing = false
    val shuffled = tap("shuffleall")
    // The resume tap sent "play"; shuffleall goes as a play request.
    assertEquals(listOf("play", "id shuf|all"), sent)
    idleFor(250)
    assertNull(shadowOf(app).nextStartedActivity)
    // Idling alone did not open the app, so the three-second watch depends on real time passing.
    Thread.sleep(3_000)
    idleFor(250)
    assertEquals("shuffleall", opened())
    assertTrue(shuffled.isFinishing)
  }

  @Test fun withNoPageEachTapOpensTheAppOnItsScreen() {
    // Without hooks, every tap opens the app: next maps to the resume screen, and shuffle maps to
    // open.
    val screens = listOf("shuffle", "next", "shuffleall", "open").map { tap(it); opened() }
    assertEquals(listOf("open", "resume", "shuffleall", "open"), screens)
  }
}
