/*
 * Helpers that build the activity, the service and a car browser, and that run the main looper.
 * Page sets up MainActivity and reads its bridge and latest script off the webview. createdService
 * builds PlaybackService bare, and startedService builds it from the last started-service intent,
 * so it needs an earlier call that started the service. connectCar binds a MediaBrowser to a given
 * instance, and rows records what a subscription delivers.
 */
package com.pelbebex.mobile

import android.content.ComponentName
import android.content.Intent
import android.media.browse.MediaBrowser
import android.os.Looper
import android.service.media.MediaBrowserService
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// What the tests share: fresh static state, the activity as the page sees it, and a wait for
// work that a background thread hands back to the main looper.

val app get() = RuntimeEnvironment.getApplication()

/** The companion and wakePage outlive each test in Robolectric's sandbox. */
fun resetStatics() {
  PlaybackService.instance = null; PlaybackService.onCmd = null; PlaybackService.onPlayReq = null
  PlaybackService.playing = false; PlaybackService.title = ""; PlaybackService.artist = ""
  PlaybackService.artUrl = ""; PlaybackService.posMs = 0; PlaybackService.durMs = 0
  PlaybackService.songs = emptyList(); PlaybackService.recent = emptyList()
  // loaded is private, so reflection clears it; this forces the saved library to be read again.
  PlaybackService::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
  MainActivity.wakePage = null
}

/** MainActivity launched through the stand-in, with the bridge taken from its webview. */
class Page(intent: Intent? = null) {
  val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  val activity: MainActivity get() = controller.get()
  /**
   * The webview is taken as the first child of the content view.
   */
  val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
  val bridge = shadowOf(web).getJavascriptInterface("PelbebexNative") as MainActivity.Bridge
  /**
   * Only the latest evaluated script is kept, so earlier ones are gone once another runs.
   */
  val js: String? get() = shadowOf(web).lastEvaluatedJavascript
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Moves the main looper's clock on by [ms], running what falls due. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until [done] holds, for at most ten seconds. */
fun idleUntil(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (!done()) {
    // Fails with timed out after ten seconds of wall-clock time. The sleep between idles lets
    // background threads post their results.
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(10); idle()
  }
}

/** The service as Android makes it for a binding car, before anything starts it. */
fun createdService(): PlaybackService = Robolectric.buildService(PlaybackService::class.java).create().get()

/** The service as Android makes it from the intent that nowPlaying or a button started. */
fun startedService(): PlaybackService =
  Robolectric.buildService(PlaybackService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

/** A car's media browser, connected to [svc] the way Android Auto finds and binds it. */
fun connectCar(svc: PlaybackService): MediaBrowser {
  val found = app.packageManager.queryIntentServices(Intent(MediaBrowserService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
  val name = found.single().serviceInfo.let { ComponentName(it.packageName, it.name) }
  // Bind requests for the found component are answered with this service's binder, so the browser
  // reaches svc and not a fresh instance.
  shadowOf(app).setComponentNameAndServiceForBindService(name, svc.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
  return MediaBrowser(app, name, MediaBrowser.ConnectionCallback(), null).apply { connect(); idle() }
}

/** The rows the car is sent for [parent], each as "id: title / subtitle"; the latest after each change. */
fun MediaBrowser.rows(parent: String): List<List<String>> {
  val sent = ArrayList<List<String>>()
  subscribe(parent, object : MediaBrowser.SubscriptionCallback() {
    override fun onChildrenLoaded(id: String, children: MutableList<MediaBrowser.MediaItem>) {
      // The service can answer a subscription again when it notifies a change, so sent grows and
      // its last entry is the current rows.
      sent.add(children.map { "${it.mediaId}: ${it.description.title} / ${it.description.subtitle}" })
    }
  })
  idle()
  return sent
}
