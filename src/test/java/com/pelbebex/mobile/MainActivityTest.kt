/*
 * Drives MainActivity under Robolectric and checks two things: what its PelbebexNative bridge
 * returns, and which JavaScript it evaluates in the webview. Each test builds a Page and acts on
 * the bridge, the activity lifecycle or a shadowed system service. It then runs the main looper so
 * posted work lands, and reads page.js. page.js holds only the latest evaluated script, so each
 * assertion must come before the next step overwrites it. Static state is reset before every test
 * because the service companion and MainActivity.wakePage persist in the sandbox.
 */
package com.pelbebex.mobile

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Runs before each test so a playing flag, library or page callback set by an earlier test
   * cannot leak in.
   */
  @Before fun fresh() = resetStatics()

  /**
   * Answers the activity's most recent permission request with one grant flag per requested
   * permission, in the order requested. It feeds the result back through the activity result path
   * the platform uses for permission answers.
   */
  private fun answer(page: Page, vararg granted: Boolean) {
    val ask = shadowOf(page.activity).lastRequestedPermission
    // The extras carry the requested names plus one result code each: true maps to
    // PERMISSION_GRANTED and false to PERMISSION_DENIED.
    val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
        granted.map { if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
    // The request code comes from the last request, so this answers that request and no older
    // pending one.
    shadowOf(page.activity).internalCallDispatchActivityResult("@android:requestPermissions:", ask.requestCode, Activity.RESULT_OK, data)
  }

  /**
   * Top and bottom system-bar insets of 48 and 24 should come back from insets() as a JSON pair of
   * floats, and should also reach the page as px CSS variables.
   */
  @Test fun startRegistersTheBridgeAndHandsOnInsets() {
    val page = Page()
    ViewCompat.dispatchApplyWindowInsets(page.web, WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 24)).build())
    // Insets reach the page through posted work, so the looper must run before anything is read.
    idle()
    assertEquals("[48.0,24.0]", page.bridge.insets())
    assertTrue(page.js!!.contains("'--safe-top','48.0px'") && page.js!!.contains("'--safe-bot','24.0px'"))
  }

  @Test fun widgetActionIsReadOnceAndPushedOnAWarmStart() {
    // A cold start with a widget extra. The first widgetAction() returns it and the second returns
    // an empty string, so the action is consumed once.
    val page = Page(Intent(app, MainActivity::class.java).putExtra("widget", "resume"))
    assertEquals("resume", page.bridge.widgetAction())
    assertEquals("", page.bridge.widgetAction())
    // On a warm start the page is told to call back rather than being handed the action, and its
    // next read yields the new action.
    page.controller.newIntent(Intent(app, MainActivity::class.java).putExtra("widget", "shuffleall"))
    assertEquals("window.__pelbebexWidget && window.__pelbebexWidget(PelbebexNative.widgetAction())", page.js)
    assertEquals("shuffleall", page.bridge.widgetAction())
  }

  @Test fun callWatchTellsThePageWhenACallStartsAndEnds() {
    val page = Page()
    val audio = app.getSystemService(AudioManager::class.java)
    audio.mode = AudioManager.MODE_IN_CALL
    // Call state is expected to be polled, so the clock moves 1.5 s for each mode change to be
    // noticed.
    idleFor(1500)
    assertEquals("window.__pelbebexCall && window.__pelbebexCall('start')", page.js)
    audio.mode = AudioManager.MODE_NORMAL
    idleFor(1500)
    assertEquals("window.__pelbebexCall && window.__pelbebexCall('end')", page.js)
  }

  @Test fun bluetoothSinksComingAndGoingReachThePage() {
    val page = Page()
    val car = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
    // The builder cannot set role or name, so reflection sets both on the device's port. The
    // fields live on the port's superclass.
    val port = AudioDeviceInfo::class.java.getDeclaredField("mPort").apply { isAccessible = true }.get(car)
    val audioPort = port.javaClass.superclass
    audioPort.getDeclaredField("mRole").apply { isAccessible = true }.setInt(port, 2) // AudioPort.ROLE_SINK
    audioPort.getDeclaredField("mName").apply { isAccessible = true }.set(port, "Car")
    val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    // A Bluetooth input device must not be reported to the page; only output sinks count.
    audio.addInputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), true); idle()
    assertFalse(page.js!!.contains("__pelbebexAudio"))
    audio.addOutputDevice(car, true); idle()
    assertEquals("window.__pelbebexAudio && window.__pelbebexAudio('in', \"Car\")", page.js)
    // bluetoothOutputs() lists the names of the connected Bluetooth sinks as a JSON array.
    assertEquals("[\"Car\"]", page.bridge.bluetoothOutputs())
    audio.removeOutputDevice(car, true); idle()
    assertEquals("window.__pelbebexAudio && window.__pelbebexAudio('out', \"Car\")", page.js)
  }

  @Test fun musicAccessIsAskedAndAnswered() {
    val page = Page()
    assertFalse(page.bridge.hasMusicAccess())
    page.bridge.askMusicAccess()
    assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(page.activity).lastRequestedPermission.requestedPermissions.single())
    // A denial reaches the page as false. A second ask is still made and reported as true.
    answer(page, false)
    assertEquals("window.__pelbebexMusicAccess && window.__pelbebexMusicAccess(false)", page.js)
    page.bridge.askMusicAccess()
    answer(page, true)
    assertEquals("window.__pelbebexMusicAccess && window.__pelbebexMusicAccess(true)", page.js)
    // hasMusicAccess() reads the granted permission state, not the last answer, so the grant is
    // made directly here.
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
    assertTrue(page.bridge.hasMusicAccess())
  }

  @Test fun nowPlayingStartsTheServiceAndAsksForNotificationsOnce() {
    val page = Page()
    // One nowPlaying call both starts the service in the foreground and saves the title for the
    // widgets.
    page.bridge.nowPlaying("Song", "Singer", true, 1000.0, 200000.0, "")
    val svc = startedService()
    assertEquals("Song", shadowOf(svc).lastForegroundNotification.extras.getString("android.title"))
    assertEquals("Song", app.getSharedPreferences("pelbebex_widget", 0).getString("title", null))
    val ask = shadowOf(page.activity).lastRequestedPermission
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions.single())
    // the page asks for music access while the notification ask is still open: each gets its answer
    page.bridge.askMusicAccess()
    // The title is changed before the notification grant so the test can see that granting
    // refreshes the foreground notification.
    PlaybackService.title = "Granted"
    answer(page, true)
    assertEquals("Granted", shadowOf(svc).lastForegroundNotification.extras.getString("android.title"))
    // The music-access request is only made once the notification ask has been answered.
    assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(page.activity).lastRequestedPermission.requestedPermissions.single())
    answer(page, true)
    assertEquals("window.__pelbebexMusicAccess && window.__pelbebexMusicAccess(true)", page.js)
    // A later nowPlaying must not ask for notifications again, so the last request is still the
    // music one.
    page.bridge.nowPlaying("Next", "Singer", true, 0.0, 200000.0, "")
    assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(page.activity).lastRequestedPermission.requestedPermissions.single())
    assertEquals("Next", shadowOf(svc).lastForegroundNotification.extras.getString("android.title"))
  }

  @Test fun widgetInfoShowsAlbumAndFlagsOnTheCard() {
    val widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app))
    val id = widgets.createWidget(CardWidget::class.java, R.layout.widget_pelbebex_card)
    Page().bridge.widgetInfo("Blue Album", true, false); idle()
    val card = widgets.getViewFor(id)
    assertEquals("Blue Album", card.findViewById<TextView>(R.id.w_album).text.toString())
    // Shuffle on and keep off are expected to paint these two labels in two distinct colours.
    assertEquals(0xFF5CE67A.toInt(), card.findViewById<TextView>(R.id.w_shuffle).currentTextColor)
    assertEquals(0xFF8C8C9C.toInt(), card.findViewById<TextView>(R.id.w_keep).currentTextColor)
  }

  @Test fun carLibraryIsHandedToTheServiceAndTheCarIsTold() {
    val page = Page()
    // Subscribing before the library is set collects every update sent for root, so last() is the
    // row list after the change.
    val root = connectCar(createdService()).rows("root")
    page.bridge.setAutoLibrary("""{"songs":[["/m/a.mp3","A","X","Rock","A"]],"recent":[]}"""); idle()
    assertEquals("shuf|all: Shuffle all / 1 songs", root.last().first())
    // The library is also written to a file so the service can serve it without the page.
    assertTrue(File(app.filesDir, "auto_library.json").readText().contains("/m/a.mp3"))
  }

  @Test fun keepScreenOnSetsAndClearsTheFlag() {
    val page = Page()
    page.bridge.keepScreenOn(true)
    assertTrue(page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    page.bridge.keepScreenOn(false)
    assertEquals(0, page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  @Test fun maxIconIsAppliedWhenTheAppGoesToTheBackground() {
    val page = Page()
    val pm = app.packageManager
    val max = ComponentName(app, "com.pelbebex.mobile.LauncherMax")
    val normal = ComponentName(app, "com.pelbebex.mobile.LauncherPelbebex")
    page.bridge.setMaxIcon(true)
    // The launcher alias swap is expected only once the activity stops, not when setMaxIcon is
    // called.
    page.controller.pause().stop()
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(max))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(normal))
    page.bridge.setMaxIcon(false)
    // restart().resume() brings the activity back, so the second stop applies the cleared flag.
    page.controller.restart().resume().pause().stop()
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(max))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(normal))
  }

  @Test fun stoppedAndFinishingStopTheServiceWhilePauseKeepsTheWebviewRunning() {
    val page = Page()
    page.bridge.nowPlaying("Song", "Singer", false, 0.0, 0.0, "")
    val svc = startedService()
    // Pausing must leave the webview resumed so playback inside the page keeps running.
    page.controller.pause()
    assertTrue(shadowOf(page.web).wasOnResumeCalled())
    // stopped() ends both the foreground state and the service itself.
    page.bridge.stopped()
    assertTrue(shadowOf(svc).isForegroundStopped && shadowOf(svc).isStoppedBySelf)
    val other = Page()
    other.bridge.nowPlaying("Song", "Singer", false, 0.0, 0.0, "")
    val again = startedService()
    // A finishing activity that is destroyed also stops the service, without stopped() being
    // called.
    other.activity.finish()
    other.controller.pause().stop().destroy()
    assertTrue(shadowOf(again).isStoppedBySelf)
  }

  @Test fun installsCanBeCheckedAndAllowed() {
    val page = Page()
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertFalse(page.bridge.canInstall())
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertTrue(page.bridge.canInstall())
    // allowInstalls opens the system screen for this package's install-unknown-apps setting.
    page.bridge.allowInstalls()
    val next = shadowOf(page.activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.action)
    assertEquals("package:com.pelbebex.mobile", next.dataString)
  }
}
