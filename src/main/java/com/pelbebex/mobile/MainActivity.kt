/*
 * Hosts the app's web page in a WebView and links it to the device: watchers and service hooks
 * push events into the page, and the page calls back through the Bridge object. Every push goes
 * through evaluateJavascript to a window hook that the script first checks for, so a page that
 * hasn't defined a hook just ignores the event. File replace and move requests follow one path:
 * resolve MediaStore rows with uriFor, park them in pending fields while the system write dialog
 * is open, do the work on a worker thread, then report counts to the page. onWebViewCreate
 * installs the static service hooks and onDestroy clears them.
 */
package com.pelbebex.mobile

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

class MainActivity : TauriActivity() {

  /**
   * Static, so code outside this activity can reach it; onDestroy nulls it so the destroyed
   * instance's webview is no longer referenced.
   */
  companion object {
    // resumes the webview; set once the webview exists, cleared in onDestroy
    var wakePage: (() -> Unit)? = null
  }

  // the webview, kept so a notification button can reach into the page from our own process
  private var web: WebView? = null
  // pillarbox insets as seen by this window (device px → css px), for the wallpaper in css
  @Volatile private var insTop = 0f
  /**
   * Volatile because the insets listener writes these on the UI thread while Bridge.insets reads
   * them on the JavaScript bridge thread.
   */
  @Volatile private var insBot = 0f

  /**
   * Writes both values as CSS custom properties on the root element's inline style; insTop 24f
   * becomes '--safe-top' = '24.0px'.
   */
  private fun sendInsets() {
    web?.evaluateJavascript(
      "(function(s){s.setProperty('--safe-top','${insTop}px');s.setProperty('--safe-bot','${insBot}px')})(document.documentElement.style)",
      null,
    )
  }

  // device has a phone call going on — any kind, not just ours. polled every 1.5s; the page
  // hears when it starts and ends
  private var inCall = false
  /**
   * Bound to the main looper, so callWatch and its evaluateJavascript calls run on the UI thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Reschedules itself every 1500 ms; onCreate makes the first run and onDestroy removes the
   * pending one.
   */
  private val callWatch = object : Runnable {
    override fun run() {
      try {
        val m = getSystemService(AudioManager::class.java).mode
        // Ringing also counts as a call. MODE_CALL_SCREENING only exists from API 30, hence the
        // version check.
        val now = m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_IN_COMMUNICATION ||
                  m == AudioManager.MODE_RINGTONE ||
                  (android.os.Build.VERSION.SDK_INT >= 30 && m == AudioManager.MODE_CALL_SCREENING)
        // Only changes are reported, so a long call gives the page one 'start' and one 'end', not
        // a message every poll.
        if (now != inCall) {
          inCall = now
          web?.evaluateJavascript(
            "window.__pelbebexCall && window.__pelbebexCall('${if (now) "start" else "end"}')", null)
        }
      } catch (_: Exception) {}
      // Outside the try, so polling keeps going even after a failed read of the audio mode.
      handler.postDelayed(this, 1500)
    }
  }

  // a widget button’s action from the LAST intent (cold start or onNewIntent);
  // the page reads it once via PelbebexNative.widgetAction(), then we clear it
  private var widgetAct: String = ""

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later getIntent calls see this launch, not the first one.
    setIntent(intent)
    // warm launch: remember the action AND push it to the page immediately
    intent.getStringExtra("widget")?.let { a ->
      widgetAct = a
      // The page pulls the action through widgetAction, which clears it. If the webview doesn't
      // exist yet, the action stays stored for the page to read later.
      web?.evaluateJavascript("window.__pelbebexWidget && window.__pelbebexWidget(PelbebexNative.widgetAction())", null)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Called before super.onCreate so the window is laid out edge to edge from the start.
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    // cold launch: remember a button action from intent extras
    widgetAct = intent?.getStringExtra("widget") ?: ""
    // watch for headphones/BT coming and going, while we're alive
    getSystemService(AudioManager::class.java).registerAudioDeviceCallback(audioWatch, null)
    // Runs the first poll now. The poll then reschedules itself through the handler.
    callWatch.run()          // and for a phone call arriving/ending
  }

  // the notification permission is asked for at most once per activity
  private var askedNotes = false

  private val audioWatch = object : AudioDeviceCallback() {
    // Added and removed devices share one path and differ only in the 'in' or 'out' tag.
    override fun onAudioDevicesAdded(d: Array<out AudioDeviceInfo>) = tell("in", d)
    override fun onAudioDevicesRemoved(d: Array<out AudioDeviceInfo>) = tell("out", d)
    private fun tell(kind: String, ds: Array<out AudioDeviceInfo>) {
      for (x in ds) {
        // Only Bluetooth outputs are reported, and each matching device gets its own call, so a
        // batch of two gives the page two messages.
        if (x.isSink && isBluetooth(x)) {
          // JSONObject.quote yields a quoted, escaped string literal, so a product name containing
          // quotes can't break the script. A null name is sent as "".
          val name = org.json.JSONObject.quote(x.productName?.toString() ?: "")
          web?.evaluateJavascript(
            "window.__pelbebexAudio && window.__pelbebexAudio('$kind', $name)", null)
        }
      }
    }
  }

  /**
   * The BLE headset and speaker types only exist from API 31, so on older devices only SCO and
   * A2DP count.
   */
  private fun isBluetooth(d: AudioDeviceInfo) =
    d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
    (android.os.Build.VERSION.SDK_INT >= 31 &&
      (d.type == AudioDeviceInfo.TYPE_BLE_HEADSET || d.type == AudioDeviceInfo.TYPE_BLE_SPEAKER))

  override fun onWebViewCreate(webView: WebView) {
    web = webView
    // The page reaches Bridge under this name.
    webView.addJavascriptInterface(Bridge(), "PelbebexNative")
    // Android ignores viewport-fit=cover and insets the page itself. Read it (in device px) and
    // hand it to css so the wallpaper — which sits above our 100% scope — can fill the pillarboxes.
    ViewCompat.setOnApplyWindowInsetsListener(webView) { v, ins ->
      val b = ins.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
      val d = resources.displayMetrics.density
      // Dividing by density gives CSS px: a 96 px bar at density 3.0 becomes 32.
      insTop = b.top / d
      insBot = b.bottom / d
      // The JavaScript is posted to run after this insets dispatch. The insets are returned
      // unconsumed, so the webview still applies them.
      v.post { sendInsets() }
      ins
    }
    // lets the service resume the webview
    wakePage = { try { web?.onResume() } catch (_: Exception) {} }
    // lockscreen/notification buttons → straight into the webview, no MediaSession round-trip
    PlaybackService.onCmd = { cmd, ms ->
      web?.evaluateJavascript(
        "window.__pelbebexCmd && window.__pelbebexCmd('$cmd', $ms)", null)
    }
    // hand the media browser's request to the page
    PlaybackService.onPlayReq = { kind, arg ->
      web?.evaluateJavascript(
        "window.__pelbebexAuto && window.__pelbebexAuto('$kind', ${org.json.JSONObject.quote(arg)})", null)
    }
  }

  // the app just went into the background — apply the chosen launcher icon now
  override fun onStop() { super.onStop(); applyLauncherIcon() }

  // keep the webview running in the background, but ONLY when a playback session is live
  override fun onPause() {
    super.onPause()
    // The safe call makes a missing service instance count as not started, so the webview is only
    // resumed during a live session.
    if (PlaybackService.instance?.started == true) web?.onResume()
  }

  // enable the max-mode launcher alias or the normal PELBEBEX one, per the saved choice
  private fun applyLauncherIcon() {
    try {
      // False when the choice was never saved, which selects the normal icon.
      val max = getSharedPreferences("pelbebex", MODE_PRIVATE).getBoolean("maxIcon", false)
      val pm = packageManager
      val a = android.content.ComponentName(this, "com.pelbebex.mobile.LauncherPelbebex")
      val b = android.content.ComponentName(this, "com.pelbebex.mobile.LauncherMax")
      // Compares the saved choice with whether the max alias is enabled now, so repeated onStop
      // calls change nothing once the aliases match.
      if (max != (pm.getComponentEnabledSetting(b) ==
              PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
        // The wanted alias is enabled before the other is disabled, so at no point are both off.
        // Example: max true and the max alias disabled means enable LauncherMax, then disable
        // LauncherPelbebex.
        pm.setComponentEnabledSetting(if (max) b else a,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(if (max) a else b,
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP)
      }
    } catch (_: Exception) {}
  }

  override fun onDestroy() {
    try { getSystemService(AudioManager::class.java).unregisterAudioDeviceCallback(audioWatch) } catch (_: Exception) {}
    // Stops the call poll. Otherwise the handler would keep running it and holding this activity.
    handler.removeCallbacks(callWatch)
    // Cleared so the service can't push scripts into this activity's webview after it is
    // destroyed.
    PlaybackService.onCmd = null
    PlaybackService.onPlayReq = null
    wakePage = null
    // only tear the session down when the ACTIVITY is really finishing — onDestroy also fires on
    // a config change/rotation, and the service should survive that
    if (isFinishing) PlaybackService.stop()
    super.onDestroy()
  }

  private fun musicPermission() =
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
      /**
       * API 33 split storage access by media type, so audio needs its own permission there.
       */
      Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

  // rows waiting on the write grant before their content is swapped in:
  // (row uri, original path, replacement file)
  private var pendingSwap: List<Triple<android.net.Uri, String, String>> = emptyList()
  /**
   * Added to the failure count when the result is reported.
   */
  private var pendingSwapBad = 0                        // originals with no MediaStore row
  /**
   * Registered as a field initializer because result launchers must be registered before the
   * activity starts.
   */
  private val writeAsk = registerForActivityResult(
      ActivityResultContracts.StartIntentSenderForResult()) { r ->
    val targets = pendingSwap; pendingSwap = emptyList()
    // The list is taken and cleared before use. A denial reports done = -1 with every entry
    // failed: 3 rows plus 1 missing gives (-1, 4).
    if (r.resultCode == RESULT_OK) swapIn(targets, pendingSwapBad) else tellSwap(-1, targets.size + pendingSwapBad)
  }

  // permission asks, one at a time: android answers an ask made while another is open at once,
  // with nothing granted. each gets true when every permission it asked for is granted
  private val permAsks = ArrayDeque<Pair<Array<String>, (Boolean) -> Unit>>()
  /**
   * The head of permAsks is the ask in flight. Its result goes to that head, then the next queued
   * ask is launched. An empty result map, as from a cancelled dialog, counts as not granted.
   */
  private val permAsk: ActivityResultLauncher<Array<String>> = registerForActivityResult(
      ActivityResultContracts.RequestMultiplePermissions()) { r ->
    permAsks.removeFirst().second(r.isNotEmpty() && r.values.all { it })
    permAsks.firstOrNull()?.let { permAsk.launch(it.first) }
  }

  private fun requestPermissions(perms: Array<String>, then: (Boolean) -> Unit) {
    permAsks.addLast(perms to then)
    // A size of 1 means nothing else is in flight. Otherwise the result callback launches this ask
    // later. Callers run on the UI thread, so the queue is only touched there.
    if (permAsks.size == 1) permAsk.launch(perms)
  }

  /**
   * Callable from worker threads; the script always runs on the UI thread.
   */
  private fun tellSwap(done: Int, failed: Int) = runOnUiThread {
    web?.evaluateJavascript("window.__pelbebexReplaced && window.__pelbebexReplaced($done, $failed)", null)
  }

  // overwrite each original's content in place with its replacement file, then delete the replacement
  private fun swapIn(list: List<Triple<android.net.Uri, String, String>>, missing: Int) = Thread {
    var ok = 0; var bad = missing
    for ((uri, _, cand) in list) {
      try {
        val src = File(cand)
        // "wt" truncates first, so a shorter replacement leaves no tail of the old content. A null
        // stream throws and lands in the catch.
        contentResolver.openOutputStream(uri, "wt")!!.use { out ->
          src.inputStream().use { it.copyTo(out, 256 * 1024) }
        }
        src.delete(); ok++
      } catch (_: Exception) { bad++ }
    }
    // Rescans every original path, failures included, so the library reads the new content's tags.
    MediaScannerConnection.scanFile(this, list.map { it.second }.toTypedArray(), null, null)
    tellSwap(ok, bad)
  }.start()

  // rows waiting on the write grant before they're moved: (row uri, source path, destination path)
  private var pendingMoves: List<Triple<android.net.Uri, String, String>> = emptyList()
  private var pendingMovesBad = 0                       // sources with no MediaStore row
  private val moveAsk = registerForActivityResult(
      ActivityResultContracts.StartIntentSenderForResult()) { r ->
    val list = pendingMoves; pendingMoves = emptyList()
    // Same contract as writeAsk: cleared before use, and a denial reports (-1, everything).
    if (r.resultCode == RESULT_OK) moveNow(list, pendingMovesBad) else tellMoved(-1, list.size + pendingMovesBad)
  }

  private fun tellMoved(done: Int, failed: Int) = runOnUiThread {
    web?.evaluateJavascript("window.__pelbebexMoved && window.__pelbebexMoved($done, $failed)", null)
  }

  // re-point each granted row at its destination path: update() moves the row itself.
  // destinations outside external storage can't be expressed and count as failed
  private fun moveNow(list: List<Triple<android.net.Uri, String, String>>, missing: Int) = Thread {
    // Always ends in exactly one slash, for example "/storage/emulated/0/", so the prefix check
    // and the substring line up.
    val root = android.os.Environment.getExternalStorageDirectory().absolutePath.trimEnd('/') + "/"
    var ok = 0; var bad = missing
    for ((uri, _, dest) in list) {
      try {
        // Destinations outside this root can't be expressed as a relative path and count as
        // failed.
        if (!dest.startsWith(root)) { bad++; continue }
        val rel = dest.substring(root.length)
        val i = rel.lastIndexOf('/')
        val v = ContentValues().apply {
          put(MediaStore.MediaColumns.RELATIVE_PATH, if (i >= 0) rel.substring(0, i + 1) else "")
          // "/storage/emulated/0/Music/A/x.mp3" gives RELATIVE_PATH "Music/A/" and DISPLAY_NAME
          // "x.mp3". A bare "x.mp3" gives an empty RELATIVE_PATH and the whole name.
          put(MediaStore.MediaColumns.DISPLAY_NAME, if (i >= 0) rel.substring(i + 1) else rel)
        }
        // files.update on the row renames + moves it — same file, same id, no copy
        if (contentResolver.update(uri, v, null, null) > 0) ok++ else bad++
      } catch (_: Exception) { bad++ }
    }
    // Scans both sources and destinations so the old paths drop out of the library and the new
    // ones appear.
    MediaScannerConnection.scanFile(this,
      list.flatMap { listOf(it.second, it.third) }.toTypedArray(), null, null)
    tellMoved(ok, bad)
  }.start()

  // content uri of the MediaStore row for a path, or null when there is none
  private fun uriFor(path: String): android.net.Uri? {
    // Uses the external files table, so rows of any media type match.
    val files = MediaStore.Files.getContentUri("external")
    val c = contentResolver.query(files, arrayOf(MediaStore.Audio.Media._ID),
      "${MediaStore.MediaColumns.DATA}=?", arrayOf(path), null) ?: return null
    // Only the first row with an exact DATA match is used. use closes the cursor even on the early
    // return.
    c.use { if (it.moveToFirst()) return ContentUris.withAppendedId(files, it.getLong(0)) }
    return null
  }

  // the webview calls these over PelbebexNative
  inner class Bridge {
    /**
     * Bridge methods run on the JavaScript bridge thread, not the UI thread, which is why anything
     * touching views, launchers or the window goes through runOnUiThread. insets returns a JSON
     * array such as "[24.0,16.0]".
     */
    @JavascriptInterface
    // "top bot" in css px — the wallpaper can't see Android's window insets, so tell it
    fun insets() = "[$insTop,$insBot]"

    // does the app actually hold the read-audio grant right now
    @JavascriptInterface
    fun hasMusicAccess(): Boolean =
      ContextCompat.checkSelfPermission(this@MainActivity, musicPermission()) ==
        PackageManager.PERMISSION_GRANTED

    // mirror playback state into the background service. art = the current cover url
    @JavascriptInterface
    fun nowPlaying(title: String, artist: String, playing: Boolean, posMs: Double, durMs: Double, art: String) {
      runOnUiThread {
        PlaybackService.title = title; PlaybackService.artist = artist
        PlaybackService.playing = playing
        // Converting to Long truncates the page's fractional milliseconds: 1234.9 becomes 1234.
        PlaybackService.posMs = posMs.toLong(); PlaybackService.durMs = durMs.toLong()
        PlaybackService.artUrl = art
        // A failed update is swallowed so the notification ask below still runs.
        try { PlaybackService.update(this@MainActivity) } catch (_: Exception) {}
        // android 13+ wants a runtime ok before the app can post a notification
        if (playing && !askedNotes && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
          // Set before asking, so further playing updates while the dialog is open don't queue
          // more asks.
          askedNotes = true
          requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) {
            // Runs whether or not permission was granted, so the notification is redrawn either
            // way.
            PlaybackService.update(this@MainActivity)
          }
        }
      }
    }

    // take + clear the pending widget action
    @JavascriptInterface
    fun widgetAction(): String = widgetAct.also { widgetAct = "" }

    // album source and flags for the home widgets, then redraw them
    @JavascriptInterface
    fun widgetInfo(album: String, shuffle: Boolean, keepGoing: Boolean) {
      Widgets.flags(applicationContext, album, shuffle, keepGoing)
      // The flags are stored on the bridge thread. The redraw is done on the UI thread.
      runOnUiThread { Widgets.refreshAll(applicationContext) }
    }

    // hand the library json to the service
    @JavascriptInterface
    fun setAutoLibrary(json: String) {
      // Called directly on the bridge thread, with no hop to the UI thread.
      PlaybackService.setLibrary(applicationContext, json)
    }

    // keep the screen on while the player asks for it
    @JavascriptInterface
    fun keepScreenOn(on: Boolean) = runOnUiThread {
      // Window flags have to be changed on the UI thread.
      if (on) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // names of the bluetooth outputs right now — the page can't enumerate audio devices itself
    @JavascriptInterface
    fun bluetoothOutputs(): String = JSONArray().also { a ->
      for (dev in getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS))
        // A null product name is stored as "", so the array has one entry per Bluetooth output.
        if (isBluetooth(dev)) a.put(dev.productName?.toString() ?: "")
    }.toString()

    // launcher-icon toggle: persist the choice, applied when the app goes to the background
    @JavascriptInterface
    fun setMaxIcon(on: Boolean) {
      // apply() writes asynchronously. The icon only changes at the next onStop.
      getSharedPreferences("pelbebex", MODE_PRIVATE).edit().putBoolean("maxIcon", on).apply()
    }

    // playback stopped in the page — tear the service down
    @JavascriptInterface
    fun stopped() = runOnUiThread { PlaybackService.stop() }

    // whether the system lets us install packages (always true before api 26)
    @JavascriptInterface
    fun canInstall(): Boolean =
      android.os.Build.VERSION.SDK_INT < 26 || packageManager.canRequestPackageInstalls()

    // send the user to the system switch that lets us install apps (settings api 26+)
    @JavascriptInterface
    fun allowInstalls() {
      // Does nothing below API 26, where canInstall already returns true.
      if (android.os.Build.VERSION.SDK_INT >= 26)
        startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          android.net.Uri.parse("package:$packageName")))
    }

    // download + stage + hand off an update. ONLY our own releases host, over https —
    // the page hears progress/ready/error by callback, the phone does its own install
    @JavascriptInterface
    fun installUpdate(url: String) {
      // Quotes both values as JSON strings and hops to the UI thread, so the download thread can
      // call it.
      val tell = { st: String, detail: String ->
        val js = "window.__pelbebexUpdate && window.__pelbebexUpdate(${org.json.JSONObject.quote(st)},${org.json.JSONObject.quote(detail)})"
        runOnUiThread { web?.evaluateJavascript(js, null) }
      }
      // a self-updater that trusts any URL is a gun — only the releases host is accepted
      if (!url.startsWith("https://updates.example/")) { tell("error", "not from updates.example"); return }
      // The download runs on its own thread, because network calls are not allowed on the main
      // thread.
      Thread {
        try {
          val dir = File(cacheDir, "update").apply { mkdirs() }
          // A fixed name in the cache, so each download overwrites the last.
          val apk = File(dir, "PELBEBEX.apk")
          val conn = URL(url).openConnection() as HttpURLConnection
          // Allows 15 s to connect and 30 s for each read.
          conn.connectTimeout = 15000; conn.readTimeout = 30000
          if (conn.responseCode != 200) throw Exception("the website said ${conn.responseCode}")
          // This is -1 when the server sends no length, and then no progress is reported.
          val total = conn.contentLengthLong
          conn.inputStream.use { ins ->
            apk.outputStream().use { out ->
              val buf = ByteArray(65536); var done = 0L; var pct = -1; var n: Int
              while (ins.read(buf).also { n = it } >= 0) {
                out.write(buf, 0, n); done += n
                // A message is sent only when the whole percent changes: a 10 MiB file read in 160
                // chunks of 64 KiB sends at most 101 messages.
                if (total > 0) { val p = (done * 100 / total).toInt(); if (p != pct) { pct = p; tell("progress", "$p") } }
              }
            }
          }
          // The authority must match a FileProvider declared for it, or getUriForFile throws and
          // the page hears an error.
          val uri = androidx.core.content.FileProvider.getUriForFile(this@MainActivity, "${packageName}.fileprovider", apk)
          val see = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
          // 'ready' reaches the page before the installer opens.
          tell("ready", "")
          runOnUiThread { startActivity(see) }
        } catch (e: Exception) { tell("error", e.message ?: e.toString()) }
      }.start()
    }

    // swap each replacement file over its original, after a write grant on api 30+.
    // each entry is [originalPath, replacementFile]
    @JavascriptInterface
    fun replaceFiles(json: String) {
      // Each entry is a two-string array, with the original path first.
      val arr = JSONArray(json)
      val list = ArrayList<Triple<android.net.Uri, String, String>>()
      var bad = 0                                       // no MediaStore row for the original
      for (i in 0 until arr.length()) {
        val e = arr.getJSONArray(i)
        // Looks up rows on the bridge thread, off the UI thread.
        val u = uriFor(e.getString(0))
        if (u != null) list.add(Triple(u, e.getString(0), e.getString(1))) else bad++
      }
      // When no original has a row, the page hears (0, bad) at once.
      if (list.isEmpty()) { tellSwap(0, bad); return }
      // below api 30 there's no write request — write in place directly
      if (android.os.Build.VERSION.SDK_INT < 30) { swapIn(list, bad); return }
      // The pending fields and the launcher are used on the UI thread, where the result callback
      // reads them.
      runOnUiThread {
        try {
          pendingSwap = list; pendingSwapBad = bad
          // One system dialog covers every uri in the list.
          val ask = MediaStore.createWriteRequest(contentResolver, list.map { it.first })
          writeAsk.launch(IntentSenderRequest.Builder(ask.intentSender).build())
        } catch (_: Exception) { pendingSwap = emptyList(); tellSwap(0, list.size + bad) }
      }
    }

    // move each file to its destination by re-pointing its MediaStore row, after a write grant.
    // each entry is [sourcePath, destPath]
    @JavascriptInterface
    fun moveFiles(json: String) {
      val arr = JSONArray(json)
      val list = ArrayList<Triple<android.net.Uri, String, String>>()
      var bad = 0
      for (i in 0 until arr.length()) {
        val e = arr.getJSONArray(i)
        val u = uriFor(e.getString(0))
        if (u != null) list.add(Triple(u, e.getString(0), e.getString(1))) else bad++
      }
      // An empty list reports right away, with nothing to ask for.
      if (list.isEmpty()) { tellMoved(0, bad); return }
      if (android.os.Build.VERSION.SDK_INT < 30) {
        // no write request below api 30 — report them all as failed
        tellMoved(0, list.size + bad); return
      }
      runOnUiThread {
        try {
          pendingMoves = list; pendingMovesBad = bad
          val ask = MediaStore.createWriteRequest(contentResolver, list.map { it.first })
          // If building or launching the request fails, the catch reports 0 done, not -1, which
          // keeps it apart from a refusal.
          moveAsk.launch(IntentSenderRequest.Builder(ask.intentSender).build())
        } catch (_: Exception) { pendingMoves = emptyList(); tellMoved(0, list.size + bad) }
      }
    }

    // ask android for read access to the music library. the page waits on the result
    @JavascriptInterface
    fun askMusicAccess() = runOnUiThread {
      // The page's hook receives true only when the permission was granted.
      requestPermissions(arrayOf(musicPermission())) { granted ->
        web?.evaluateJavascript(
          "window.__pelbebexMusicAccess && window.__pelbebexMusicAccess($granted)", null)
      }
    }
  }
}
