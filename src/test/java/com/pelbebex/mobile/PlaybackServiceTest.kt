/*
 * Tests PlaybackService: session callbacks and notification buttons forwarding commands to the
 * page, car play requests, the notification's form, the saved car library and browse tree, cover
 * scaling, the wake lock and widget tick, and removal from recents. The helpers reach the session,
 * its callback binder and its last playback state through private fields by reflection, so
 * renaming those fields breaks them. Most tests set the companion's static fields, call update or
 * refresh, and run the looper so posted work reaches the page.
 */
package com.pelbebex.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.PowerManager
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
  @Before fun fresh() = resetStatics()

  /**
   * Reads a field declared on the object's own class, ignoring visibility; inherited fields are
   * not found.
   */
  private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
  private fun session(svc: PlaybackService) = field(svc, "session") as MediaSession
  /** The session's callback binder, as the system calls it for a controller or a car. */
  private fun callbacks(svc: PlaybackService) = field(session(svc), "mCbStub") as android.media.session.MediaSession.CallbackStub
  private fun state(svc: PlaybackService) = field(session(svc), "mPlaybackState") as PlaybackState
  /**
   * Marks playing and calls update, which starts the service; startedService then builds it from
   * that start intent.
   */
  private fun playingService(): PlaybackService { PlaybackService.playing = true; PlaybackService.update(app); return startedService() }
  private fun note(svc: PlaybackService) = shadowOf(svc).lastForegroundNotification
  private fun press(svc: PlaybackService, action: Int) {
    // Replays the notification action's saved intent as a start command, as a tap would. Index 1
    // is play or pause and index 2 is next.
    svc.onStartCommand(shadowOf(note(svc).actions[action].actionIntent).savedIntent, 0, 2); idle()
  }
  private fun library(vararg songs: String, recent: String = "") =
    """{"songs":[${songs.joinToString(",")}],"recent":[$recent]}"""

  @Test fun sessionAndNotificationButtonsReachThePage() {
    val page = Page()
    val svc = playingService()
    // The caller's package and ids are placeholders. The page receives only the command and a
    // number, which for seek is the position in ms.
    callbacks(svc).onPlay("car", 0, 0); idle()
    assertEquals("window.__pelbebexCmd && window.__pelbebexCmd('play', 0)", page.js)
    callbacks(svc).onSeekTo("car", 0, 0, 61000); idle()
    assertEquals("window.__pelbebexCmd && window.__pelbebexCmd('seek', 61000)", page.js)
    // Stop from a controller reaches the page as pause.
    callbacks(svc).onStop("car", 0, 0); idle()
    assertEquals("window.__pelbebexCmd && window.__pelbebexCmd('pause', 0)", page.js)
    press(svc, 2)
    assertEquals("window.__pelbebexCmd && window.__pelbebexCmd('next', 0)", page.js)
    press(svc, 1)
    assertEquals("window.__pelbebexCmd && window.__pelbebexCmd('pause', 0)", page.js)
  }

  @Test fun carRequestsReachThePageOrShowAnErrorWithoutOne() {
    val page = Page()
    val svc = createdService()
    callbacks(svc).onPlayFromMediaId("car", 0, 0, "shuf|g:Rock", null); idle()
    assertEquals("window.__pelbebexAuto && window.__pelbebexAuto('id', \"shuf|g:Rock\")", page.js)
    callbacks(svc).onPlayFromSearch("car", 0, 0, "blue", null); idle()
    assertEquals("window.__pelbebexAuto && window.__pelbebexAuto('search', \"blue\")", page.js)
    // With no play-request handler, a search sets an error state with a message instead of
    // reaching a page.
    PlaybackService.onPlayReq = null
    callbacks(svc).onPlayFromSearch("car", 0, 0, "blue", null); idle()
    assertEquals(PlaybackState.STATE_ERROR, state(svc).state)
    assertEquals("Open PELBEBEX on your phone first", state(svc).errorMessage)
  }

  @Test fun notificationIsASilentMediaStyleForegroundOngoingOnlyWhilePlaying() {
    PlaybackService.title = "Song"
    val svc = playingService()
    assertEquals(Notification.MediaStyle::class.java.name, note(svc).extras.getString(Notification.EXTRA_TEMPLATE))
    assertEquals(listOf("Previous", "Pause", "Next"), note(svc).actions.map { it.title.toString() })
    assertTrue(note(svc).flags and Notification.FLAG_ONGOING_EVENT != 0)
    // A null channel sound keeps the notification silent.
    assertNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(note(svc).channelId).sound)
    // Once not playing, the middle button becomes Play and the notification is no longer ongoing.
    PlaybackService.playing = false; svc.refresh()
    assertEquals("Play", note(svc).actions[1].title.toString())
    assertEquals(0, note(svc).flags and Notification.FLAG_ONGOING_EVENT)
  }

  @Test fun theSavedLibraryServesAfterARestartAndABrokenOneIsNotSaved() {
    // Six valid songs are saved, and the broken JSON that follows must not replace them.
    PlaybackService.setLibrary(app, library(*Array(6) { """["/m/$it.mp3","T$it","A","Rock","T"]""" }))
    PlaybackService.setLibrary(app, "{broken")
    // Clears the in-memory library and the loaded flag so the service must read the saved file
    // again.
    resetStatics()
    val car = connectCar(createdService())
    assertEquals("shuf|all: Shuffle all / 6 songs", car.rows("root").last().first())
  }

  @Test fun browseTreeRowsOrderAndCaps() {
    val car = connectCar(createdService())
    // With no library, root holds a single row asking to open the app, and az is empty.
    assertEquals(listOf("shuf|all: Open PELBEBEX on your phone / so it can share your music"), car.rows("root").last())
    assertEquals(emptyList<String>(), car.rows("az").last())
    // Rock 350, no genre 245, Jazz 5; letter B 550, # 10, A 40
    val songs = Array(600) { i ->
      val g = if (i < 350) "Rock" else if (i < 595) "" else "Jazz"
      val l = if (i < 550) "B" else if (i < 560) "#" else "A"
      """["/m/$i.mp3","T$i","A$i","$g","$l"]"""
    }
    // The recent list names every fifth song, 120 entries, plus one path not in the library.
    PlaybackService.setLibrary(app, library(*songs, recent = (0 until 120).joinToString(",") { "\"/m/${it * 5}.mp3\"" } + ",\"/gone.mp3\""))
    assertEquals(listOf("shuf|all", "recent", "genres", "az"), car.rows("root").last().map { it.substringBefore(": ") })
    // Genres are ordered by song count, highest first, and the empty genre is shown as (no genre).
    assertEquals(listOf("g:Rock: Rock / 350 songs", "g:: (no genre) / 245 songs", "g:Jazz: Jazz / 5 songs"), car.rows("genres").last())
    val rock = car.rows("g:Rock").last()
    assertEquals("shuf|g:Rock: Shuffle Rock / 350 songs", rock.first())
    // A genre list is the shuffle row plus at most 300 songs, so 350 Rock songs give 301 rows.
    assertEquals(301, rock.size)
    assertEquals("g:Rock|/m/0.mp3: T0 / A0", rock[1])
    // Letters come A, B, then # last, whatever their counts.
    assertEquals(listOf("l:A", "l:B", "l:#"), car.rows("az").last().map { it.substringBefore(": ") })
    // The B list holds 500 rows although 550 songs start with B.
    assertEquals(500, car.rows("l:B").last().size)
    val recent = car.rows("recent").last()
    // Recent is capped at 100 rows. Row 1 is the second recent path, /m/5.mp3, under a recent| id.
    assertEquals(100, recent.size)
    assertEquals("recent|/m/5.mp3: T5 / A5", recent[1])
  }

  @Test fun coverIsFetchedScaledAndSavedForTheWidgetsAndClearedWhenEmpty() {
    val art = File(app.cacheDir, "art.png")
    // A 1024 by 768 cover is written to a file URL so fetching it needs no network.
    art.outputStream().use { Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    PlaybackService.artUrl = art.toURI().toString()
    val svc = playingService()
    val cover = File(app.filesDir, "widget_cover.png")
    // The fetch runs off the main thread, so the looper runs until the large icon is set.
    idleUntil { note(svc).getLargeIcon() != null }
    val onSession = field(svc, "art") as Bitmap
    // The session copy is scaled to fit 512 keeping its aspect, so 1024x768 becomes 512x384. The
    // widget copy fits 240, giving 240x180.
    assertEquals(512 to 384, onSession.width to onSession.height)
    val saved = BitmapFactory.decodeFile(cover.path)
    assertEquals(240 to 180, saved.width to saved.height)
    // An empty art URL deletes the saved widget cover.
    PlaybackService.artUrl = ""; svc.refresh()
    assertFalse(cover.exists())
  }

  @Test fun wakeLockAndWidgetTickFollowPlayback() {
    val strip = shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).run {
      // Returns a function that reads the strip widget's title each time it is called.
      createWidget(StripWidget::class.java, R.layout.widget_pelbebex_strip).let { id -> { getViewFor(id).findViewById<TextView>(R.id.w_title).text.toString() } }
    }
    val power = shadowOf(app.getSystemService(PowerManager::class.java))
    val svc = playingService()
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    val prefs = app.getSharedPreferences("pelbebex_widget", 0)
    // While the screen is on, the minute tick copies the saved title into the widgets.
    power.setIsInteractive(true); prefs.edit().putString("title", "Tick").commit()
    idleFor(60_000)
    assertEquals("Tick", strip())
    // With the screen off the tick leaves the widgets alone, so the old title stays.
    power.setIsInteractive(false); prefs.edit().putString("title", "Dark").commit()
    idleFor(60_000)
    assertEquals("Tick", strip())
    PlaybackService.playing = false; svc.refresh()
    // After playback stops, the wake lock is still held at 59 s and released by 60 s.
    idleFor(59_000)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    idleFor(1_000)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test fun swipedFromRecentsPausesThePageAndStops() {
    val page = Page()
    val svc = playingService()
    // Removing the task pauses the page, leaves the foreground and stops the service.
    svc.onTaskRemoved(Intent()); idle()
    assertEquals("window.__pelbebexCmd && window.__pelbebexCmd('pause', 0)", page.js)
    assertTrue(shadowOf(svc).isForegroundStopped && shadowOf(svc).isStoppedBySelf)
  }
}
