/*
 * Runs a media session that turns car and notification commands into calls on the onCmd and
 * onPlayReq hooks, posted to the main thread, and mirrors the now-playing fields kept in the
 * companion object as session metadata, playback state, widget data and a foreground notification.
 * The phone side sets title, artist, artUrl, playing, posMs and durMs, then calls update(), which
 * either refreshes the running instance or starts the service so that onStartCommand calls
 * refresh(). The library arrives as JSON through setLibrary, is saved to a file that loadSaved
 * reads back, and children() builds the Android Auto browse tree from it. The wake lock, the
 * widget tick and the cover download all hang off refresh(), and stop() and onDestroy undo them.
 */
package com.pelbebex.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.service.media.MediaBrowserService
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Media session, now-playing notification and Android Auto browse tree for
 * PELBEBEX. Playback itself happens on the phone; this service forwards the
 * session's commands and play requests there and mirrors its state back.
 */
class PlaybackService : MediaBrowserService() {

    /**
     * Assigned in onCreate and released in onDestroy; setState, refresh and build all read it, so
     * none of them may run before onCreate has assigned it.
     */
    private lateinit var session: MediaSession

    // Set once the service has been started (not just bound); only then does
    // refresh() put up the foreground notification.
    var started = false

    override fun onCreate() {
        super.onCreate()
        // Lets the companion's update, stop and setLibrary reach this running service; onDestroy
        // clears it again.
        instance = this
        // Pick up the music library now, so Android Auto has something to
        // browse even before PELBEBEX itself is opened this session.
        loadSaved(this)
        // Channels exist only from API 26; below that, build() uses the channel-less
        // Notification.Builder.
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(NotificationManager::class.java)
            // Retire the old name so a rename doesn't leave two channels on
            // every phone that installed this before the rename.
            nm.deleteNotificationChannel("pelbebex_playback")
            val ch = NotificationChannel(
                CHANNEL, "Now playing", NotificationManager.IMPORTANCE_DEFAULT
            )
            ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // The car has its own sound system; this must never beep, vibrate,
            // or interrupt anyone when the shade pops up mid-drive.
            ch.setSound(null, null)
            ch.enableVibration(false)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
        // Each transport command becomes a plain string for onCmd, so the phone needs no knowledge
        // of MediaSession.
        session = MediaSession(this, "PELBEBEX").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() { send("play") }
                override fun onPause() { send("pause") }
                // Stop reaches the phone as an ordinary pause; there is no separate stop command.
                override fun onStop() { send("pause") }
                override fun onSkipToNext() { send("next") }
                override fun onSkipToPrevious() { send("prev") }
                // The seek target in milliseconds travels as the Long value; every other command
                // sends 0.
                override fun onSeekTo(pos: Long) { send("seek", pos) }

                // A row picked in the car's browser arrives as its media id;
                // the phone resolves it (see ask()).
                override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                    // A null media id is dropped without sending anything.
                    ask("id", mediaId ?: return)
                }

                // Voice search from the car, also resolved by the phone.
                override fun onPlayFromSearch(query: String?, extras: Bundle?) {
                    // A null query still goes out, as an empty search string.
                    ask("search", query ?: "")
                }
            })
            isActive = true
        }
        // Handing the token to MediaBrowserService is what lets browse clients such as Android
        // Auto attach to this session.
        sessionToken = session.sessionToken
        // Publishes a state from the companion fields right away; with their defaults that is
        // paused at position 0.
        setState()
    }

    private fun send(cmd: String, v: Long = 0) {
        // Posting keeps the callback on the main thread whatever thread the session calls from;
        // with no onCmd set, the command is simply lost.
        main.post { onCmd?.invoke(cmd, v) }
    }

    // Like send(), but hands a play request (a media id or a search) to the
    // phone; without a listener the car is shown an error instead.
    private fun ask(kind: String, arg: String) {
        main.post {
            // Read inside the posted block, so the listener used is whichever one is set when the
            // block runs, not when ask() was called.
            val fn = onPlayReq
            if (fn == null) {
                // Nobody is awake on the phone to answer -- say so out loud
                // rather than sitting in silence on the car's own screen.
                setState("Open PELBEBEX on your phone first")
                return@post
            }
            fn(kind, arg)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started (by update() or a notification button), so refresh() may
        // put the notification up.
        started = true
        // A start from update() carries no action and only refreshes. "toggle" decides from the
        // last reported playing flag: true sends "pause", false sends "play".
        when (intent?.action) {
            "toggle" -> send(if (playing) "pause" else "play")
            "next" -> send("next")
            "prev" -> send("prev")
        }
        // This refresh is what calls startForeground, which a service launched with
        // startForegroundService must do promptly.
        refresh()
        // NOT_STICKY: a service restarted by the system with no app behind it
        // has nothing to play and nothing to expect.
        return START_NOT_STICKY
    }

    // Any client may browse.
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        MediaBrowserService.BrowserRoot("root", null)

    // Serves the browse tree from the last library the phone sent.
    override fun onLoadChildren(
        parentId: String, result: Result<MutableList<MediaBrowser.MediaItem>>
    ) {
        // Returns at once after a library has parsed; until then every browse request tries the
        // saved file again.
        loadSaved(this)
        result.sendResult(children(parentId).toMutableList())
    }

    /**
     * A browsable row's id becomes the parentId of the next children() call; a playable row's id
     * comes back through onPlayFromMediaId.
     */
    private fun item(id: String, title: String, sub: String?, browsable: Boolean): MediaBrowser.MediaItem {
        val desc = MediaDescription.Builder()
            .setMediaId(id).setTitle(title).setSubtitle(sub).build()
        val flags = if (browsable)
            MediaBrowser.MediaItem.FLAG_BROWSABLE
        else
            MediaBrowser.MediaItem.FLAG_PLAYABLE
        return MediaBrowser.MediaItem(desc, flags)
    }

    // Playable song rows, capped at max; each id is "<list>|<path>".
    private fun songItems(list: String, ss: List<Song>, max: Int) =
        ss.take(max).map { s -> item("$list|${s.path}", s.title, s.artist, false) }

    /**
     * Browse ids double as routes: root, recent, genres, az, g:<genre> and l:<letter>. Playable
     * ids (shuf|all, shuf|g:<genre>, <list>|<path>) are never resolved here, only handed to the
     * phone.
     */
    private fun children(parentId: String): List<MediaBrowser.MediaItem> {
        if (songs.isEmpty()) {
            // No library yet: tell the driver to open the app on the phone
            // instead of showing an empty list.
            return if (parentId == "root")
                // The hint row is playable with the id shuf|all, so tapping it sends the same
                // request as Shuffle all.
                listOf(item("shuf|all", "Open PELBEBEX on your phone",
                    "so it can share your music", false))
            else emptyList()
        }
        if (parentId == "root") {
            return listOf(
                item("shuf|all", "Shuffle all", "${songs.size} songs", false),
                item("recent", "Recently played", null, true),
                item("genres", "Genres", null, true),
                item("az", "Songs A-Z", "by artist", true)
            )
        }
        if (parentId == "recent") {
            // Recent paths with no matching song are skipped; if two songs share a path,
            // associateBy keeps the later one.
            val byPath = songs.associateBy { it.path }
            return songItems("recent", recent.mapNotNull { byPath[it] }, 100)
        }
        if (parentId == "genres") {
            // Ordered by song count, largest first: Rock 40 and Jazz 12 list Rock first. The id
            // keeps the raw genre, so an empty genre becomes "g:".
            return songs.groupingBy { it.genre }.eachCount().entries
                .sortedByDescending { it.value }
                .map { (g, n) -> item("g:$g", g.ifEmpty { "(no genre)" }, "$n songs", true) }
        }
        if (parentId.startsWith("g:")) {
            // Only the "g:" prefix is stripped, so a genre containing colons still matches
            // exactly.
            val g = parentId.substring(2)
            val ss = songs.filter { it.genre == g }
            // The shuffle row comes first, then at most 300 songs, so a genre page has at most 301
            // rows.
            return listOf(
                item("shuf|g:$g", "Shuffle ${g.ifEmpty { "(no genre)" }}",
                    "${ss.size} songs", false)
            ) + songItems(parentId, ss, 300)
        }
        if (parentId == "az") {
            // "#" is everything that doesn't start with a letter (numbers,
            // symbols); keep it out of the way at the end, not the start.
            return songs.groupingBy { it.letter }.eachCount().entries
                .sortedBy { if (it.key == "#") "~" else it.key }
                .map { (l, n) -> item("l:$l", l, "$n songs", true) }
        }
        if (parentId.startsWith("l:")) {
            val l = parentId.substring(2)
            // A letter page shows at most 500 songs; the rest are not reachable by browsing.
            return songItems(parentId, songs.filter { it.letter == l }, 500)
        }
        // Unknown ids, including stale ones from an older library, get an empty page.
        return emptyList()
    }

    /**
     * Cover decoded for artFor; null while it downloads, when the download fails, or when there is
     * no URL.
     */
    private var art: Bitmap? = null
    /**
     * URL of the cover last requested. It is set before the download starts so the result can be
     * matched against it.
     */
    private var artFor = ""

    private fun loadArt() {
        val url = artUrl
        // An unchanged URL is not fetched again. A failed download therefore stays without a cover
        // until artUrl changes.
        if (url == artFor) return
        artFor = url
        // Cleared at once so the previous song's cover is not published with the new title.
        art = null
        if (url.isEmpty()) {
            // Nothing to draw -- make sure the home screen's cover isn't
            // left showing the previous song's.
            Widgets.saveCover(applicationContext, null)
            return
        }
        // Never block refresh() on a download -- a missing cover for half a
        // second is better than a stalled track change on a phone in a car.
        Thread {
            val bmp = try {
                // decodeStream yields null for data it cannot decode, and that null becomes the
                // cover.
                val b = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                // Anything wider or taller than 512 is rescaled so its longer
                // side is 512, keeping its aspect ratio.
                if (b != null && (b.width > 512 || b.height > 512))
                    // For example, 1024x768 becomes 512x384, and 600x1200 becomes 256x512; integer
                    // division rounds down.
                    if (b.width >= b.height) Bitmap.createScaledBitmap(b, 512, 512 * b.height / b.width, true)
                    else Bitmap.createScaledBitmap(b, 512 * b.width / b.height, 512, true)
                else
                    b
            } catch (e: Exception) {
                // Any network or decode exception just leaves the song without a cover.
                null
            }
            main.post {
                // Discards a late result: if song A's download finishes after artUrl has moved to
                // B, artFor is B and A's bitmap is dropped.
                if (artFor == url) {
                    art = bmp
                    // Saved for the home-screen widget only while it is still
                    // this song's cover.
                    Widgets.saveCover(applicationContext, bmp)
                    // A swipe off can land mid-download -- make sure a late
                    // art download can never resurrect the service it killed.
                    if (instance != null) refresh()
                }
            }
        }.start()
    }

    // Publishes playing/paused with the current position, or an error message
    // the car can show.
    private fun setState(error: String? = null) {
        // The same actions are advertised in every state, so the controls stay available even
        // after an error.
        val actions =
            PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY_FROM_MEDIA_ID or
            PlaybackState.ACTION_PLAY_FROM_SEARCH or
            PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
            PlaybackState.ACTION_SEEK_TO
        val b = PlaybackState.Builder().setActions(actions)
        if (error != null) {
            // The error state has position 0 and speed 0; the next setState() without an error
            // replaces it.
            b.setState(PlaybackState.STATE_ERROR, 0L, 0f).setErrorMessage(error)
        } else {
            b.setState(
                if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                posMs, if (playing) 1f else 0f
            )
        }
        session.setPlaybackState(b.build())
    }

    // Paused PELBEBEX must not outlive the minute it is given to finish a command,
    // or "paused" is just a way to drain the phone parked in the car.
    private val main = Handler(Looper.getMainLooper())
    private val letGo = Runnable {
        // Releases only a lock that is still held; any exception from the release is ignored.
        try { wake?.takeIf { it.isHeld }?.release() } catch (e: Exception) {}
    }
    private var wake: PowerManager.WakeLock? = null
    private fun holdAwake() {
        // Cancels a pending release, so a pause followed by play within the minute keeps the lock.
        main.removeCallbacks(letGo)
        if (playing) {
            try {
                // Created once and reused; with reference counting off, repeated acquires do not
                // stack, and one release frees it.
                val w = wake ?: getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PELBEBEX:playing")
                    .apply { setReferenceCounted(false); wake = this }
                // Re-acquired on every refresh with a timeout, so a skipped
                // release cannot hold the phone awake for good.
                w.acquire(30 * 60_000L)
            } catch (e: Exception) {}
        } else {
            // While paused, the lock is freed 60 s later unless another refresh cancels the
            // release first.
            main.postDelayed(letGo, 60_000L)
        }
    }

    // Redraws the home-screen widgets once a minute while playing.
    private val widgetTick = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop; the next refresh while playing starts it
            // again.
            if (!playing) return
            // Widgets are redrawn only while the screen is on and at least one widget exists.
            if (Widgets.screenOn(this@PlaybackService) && Widgets.any(this@PlaybackService)) {
                Widgets.refreshAll(this@PlaybackService)
            }
            main.postDelayed(this, 60_000L)
        }
    }

    fun refresh() {
        // Comes first so a cover already decoded for an unchanged URL is included; a new download
        // calls refresh() again when it lands.
        loadArt()
        val md = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "PELBEBEX")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, durMs)
        // Without a bitmap, the album-art key is simply left out of the metadata.
        art?.let { md.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
        session.setMetadata(md.build())
        setState()
        holdAwake()
        Widgets.save(this, title, artist, playing, posMs, durMs)
        Widgets.refreshAll(this)
        // The widget tick only runs while playing -- stop it the instant
        // playback does.
        main.removeCallbacks(widgetTick)
        if (playing) main.postDelayed(widgetTick, 60_000L)
        // Foreground only once the service has been started.
        if (!started) return
        // The notification is built from the current playing flag and cover each time, replacing
        // the previous one under NOTE_ID.
        val n = build()
        // Android 10+: declare the media playback foreground service type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(
                NOTE_ID, n,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(NOTE_ID, n)
        }
    }

    private fun action(icon: Int, label: String, pi: PendingIntent): Notification.Action =
        Notification.Action.Builder(Icon.createWithResource(this, icon), label, pi).build()

    /**
     * The three request codes keep the buttons' PendingIntents apart; onStartCommand reads the
     * action each one carries.
     */
    private fun press(action: String, code: Int): PendingIntent = PendingIntent.getService(
        this, code, Intent(this, PlaybackService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    // Media-style now-playing notification with previous, play/pause and next.
    private fun build(): Notification {
        // Tapping the notification body opens MainActivity; SINGLE_TOP reuses it when it is
        // already on top.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL)
                      else @Suppress("DEPRECATION") Notification.Builder(this)
        // setOnlyAlertOnce keeps the repeated updates from refresh() silent after the first one.
        return builder
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title.ifEmpty { "PELBEBEX" })
            .setContentText(artist)
            .setLargeIcon(art)
            .setContentIntent(open)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            // Dismissible only while paused.
            .setOngoing(playing)
            .addAction(action(android.R.drawable.ic_media_previous, "Previous", press("prev", 1)))
            .addAction(
                if (playing) action(android.R.drawable.ic_media_pause, "Pause", press("toggle", 2))
                else action(android.R.drawable.ic_media_play, "Play", press("toggle", 2))
            )
            .addAction(action(android.R.drawable.ic_media_next, "Next", press("next", 3)))
            .setStyle(Notification.MediaStyle()
                .setMediaSession(session.sessionToken)
                .setShowActionsInCompactView(0, 1, 2))
            .build()
    }

    // Swiping the app off the recents list pauses playback and stops this
    // service.
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Tell the phone too, so it does not keep playing unseen.
        send("pause")
        // Clears started and removes the notification before the service stops.
        stop()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        main.removeCallbacks(letGo)
        // Run directly as well as cancelled, so the wake lock is released now instead of a minute
        // later.
        letGo.run()
        main.removeCallbacks(widgetTick)
        Widgets.stopped(this)
        // Cleared before the widgets redraw, and a late cover download checks it before calling
        // refresh().
        instance = null
        Widgets.refreshAll(this)
        session.isActive = false
        session.release()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "pelbebex_nowplaying"
        /**
         * Every startForeground uses this id, so each call replaces the one notification.
         */
        const val NOTE_ID = 7
        var instance: PlaybackService? = null
        /**
         * Receives a command string and a value, which is the seek position in ms and 0 otherwise.
         */
        var onCmd: ((String, Long) -> Unit)? = null
        // The phone has to be TOLD what the car asked for -- nothing here can
        // fetch a song, only pass the request on.
        var onPlayReq: ((String, String) -> Unit)? = null

        /**
         * Written by the phone side, then published by update(); the defaults describe a paused,
         * empty track.
         */
        var playing = false
        var title = ""
        var artUrl = ""
        var artist = ""
        var posMs = 0L
        var durMs = 0L

        // One song as the phone sends it: path, title, artist, genre and the
        // A-Z letter it is listed under.
        class Song(val path: String, val title: String, val artist: String,
                   val genre: String, val letter: String)

        var songs: List<Song> = emptyList()
        // Paths of recently played songs, in the order the phone sent them.
        var recent: List<String> = emptyList()

        /**
         * Set only after a successful parse; loadSaved uses it to skip the file.
         */
        private var loaded = false

        // Called when the phone sends its library -- swap it in, save it, and
        // tell the car the browse tree changed, so it re-asks instead of
        // showing old rows.
        fun setLibrary(ctx: Context, json: String) {
            // The genre and letter pages the car may have open, from the rows it was shown.
            val pages = songs.flatMap { listOf("g:${it.genre}", "l:${it.letter}") }.distinct()
            // Only a library that parsed replaces the saved one.
            if (parse(json)) try { File(ctx.filesDir, "auto_library.json").writeText(json) } catch (e: Exception) {}
            // Not just root -- every category the car may have opened.
            instance?.let { svc -> (listOf("root", "recent", "genres", "az") + pages).forEach { svc.notifyChildrenChanged(it) } }
        }

        // A decode failure leaves whatever was already being browsed in place --
        // a car that still has last session's list beats one asked to swallow
        // a format it does not recognise.
        private fun parse(json: String): Boolean {
            try {
                val o = JSONObject(json)
                // The expected shape is {"songs":[[...]], "recent":[...]}. A missing songs array
                // gives an empty library, and non-array entries are skipped.
                val arr = o.optJSONArray("songs") ?: JSONArray()
                val s = ArrayList<Song>(arr.length())
                for (i in 0 until arr.length()) {
                    // Each song is an array: [path, title, artist, genre, letter].
                    val r = arr.optJSONArray(i) ?: continue
                    // optString gives "" for missing slots, so ["a.mp3","T"] is a song with empty
                    // artist, genre and letter.
                    s.add(Song(
                        r.optString(0), r.optString(1), r.optString(2),
                        r.optString(3), r.optString(4)
                    ))
                }
                val rec = o.optJSONArray("recent")
                val rl = ArrayList<String>(rec?.length() ?: 0)
                // A missing recent array gives an empty list.
                for (i in 0 until (rec?.length() ?: 0)) rl.add(rec!!.optString(i))
                // Both lists are replaced only after the whole document has parsed, never
                // half-way.
                songs = s
                recent = rl
                loaded = true
            } catch (e: Exception) {
                // Keep whatever is already being browsed.
                return false
            }
            return true
        }

        // The saved library is read only once; setLibrary keeps it current
        // after that.
        fun loadSaved(ctx: Context) {
            if (loaded) return
            try {
                val f = File(ctx.filesDir, "auto_library.json")
                // A missing or unreadable file leaves loaded false, so the next call tries again.
                if (f.exists()) parse(f.readText())
            } catch (e: Exception) {}
        }

        fun update(ctx: Context) {
            val s = instance
            // An instance that is only bound has no foreground notification yet, so it goes
            // through the start path below.
            if (s != null && s.started) {
                s.refresh()   // alive: change it in place
                return
            }
            val i = Intent(ctx, PlaybackService::class.java)
            // The started service goes foreground from onStartCommand's refresh().
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        // Drops the notification and stops the service.
        fun stop() {
            // With no running instance there is nothing to stop.
            val s = instance ?: return
            s.started = false
            // REMOVE takes the notification down as well as leaving the foreground state.
            s.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE)
            s.stopSelf()
        }
    }
}
