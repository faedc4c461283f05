package com.pelbebex.mobile

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import java.io.File
import java.io.FileOutputStream

/**
 * Home-screen widgets in three layouts — Strip, Card, Quick — drawn
 * ENTIRELY from saved snapshots, never from a live player. Actions resolve
 * through the WidgetAction trampoline. Progress is SNAPSHOT-clocked: the
 * Card's chronometer counts up from the saved position and only ticks while
 * playing.
 */

object Widgets {

    private const val PREFS = "pelbebex_widget"
    private const val COVER = "widget_cover.png"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Snapshot of the current track and position for the widgets. */
    fun save(ctx: Context, title: String, artist: String, playing: Boolean, posMs: Long, durMs: Long) {
        // The snapshot time uses elapsedRealtime, so wall-clock changes do not move the computed
        // position.
        prefs(ctx).edit().putString("title", title).putString("artist", artist)
            .putBoolean("playing", playing).putLong("pos", posMs).putLong("dur", durMs)
            .putLong("at", SystemClock.elapsedRealtime()).apply()
    }
    /** The album line and the shuffle / keep-going flags shown on the Card. */
    fun flags(ctx: Context, album: String, shuffle: Boolean, keepGoing: Boolean) =
        prefs(ctx).edit().putString("album", album).putBoolean("shuffle", shuffle)
            .putBoolean("keep", keepGoing).apply()
    /** Stop = freeze the clock at its last visible position. */
    fun stopped(ctx: Context) = prefs(ctx).edit().putLong("pos", posNow(ctx)).putBoolean("playing", false)
        .putLong("at", SystemClock.elapsedRealtime()).apply()

    /** Store the current cover (at most 240 px on either side) so the widgets can show it; null removes it. */
    fun saveCover(ctx: Context, bmp: Bitmap?) {
        val f = File(ctx.filesDir, COVER)
        try {
            if (bmp == null) { f.delete(); return }
            val scaled = if (bmp.width > 240 || bmp.height > 240)
                // Scales the longer side to 240 px and keeps the aspect ratio: 480x360 becomes 240x180,
                // 360x480 becomes 180x240, while 1000x2 would give height 0 and is raised to 1.
                if (bmp.width >= bmp.height) Bitmap.createScaledBitmap(bmp, 240, (bmp.height * 240 / bmp.width).coerceAtLeast(1), true)
                else Bitmap.createScaledBitmap(bmp, (bmp.width * 240 / bmp.height).coerceAtLeast(1), 240, true)
            else bmp
            FileOutputStream(f).use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (_: Exception) {}
    }
    private fun cover(ctx: Context): Bitmap? = try {
        val f = File(ctx.filesDir, COVER); if (f.exists()) BitmapFactory.decodeFile(f.path) else null
    } catch (_: Exception) { null }

    private val kinds: List<Class<out AppWidgetProvider>> = listOf(StripWidget::class.java, CardWidget::class.java, QuickWidget::class.java)
    /** The clock follows the snapshot only while the service is alive: the
     *  "playing" flag persists across process death, so a missing service
     *  stops the clock too. */
    private fun live(ctx: Context) = prefs(ctx).getBoolean("playing", false) && PlaybackService.instance != null

    /** The saved position, advanced by the time since the snapshot while live, clamped to [0, dur]. */
    private fun posNow(ctx: Context): Long {
        val p = prefs(ctx)
        var pos = p.getLong("pos", 0L); val at = p.getLong("at", 0L); val dur = p.getLong("dur", 0L)
        val now = SystemClock.elapsedRealtime()
        // Only advance when the snapshot time is set and not ahead of now.
        if (live(ctx) && at in 1..now) pos += now - at
        // A duration of 0 means unknown, so only the floor applies; with dur 200000, a computed
        // 210000 shows as 200000.
        return maxOf(0L, if (dur > 0 && pos > dur) dur else pos)
    }

    /** Whether any Pelbebex widget is currently pinned. */
    fun any(ctx: Context): Boolean {
        val m = AppWidgetManager.getInstance(ctx)
        return kinds.any { m.getAppWidgetIds(ComponentName(ctx, it)).isNotEmpty() }
    }

    fun refreshAll(ctx: Context) {
        try {
            val m = AppWidgetManager.getInstance(ctx)
            for (c in kinds) {
                val ids = m.getAppWidgetIds(ComponentName(ctx, c))
                // Kinds with no pinned instance are skipped; any failure leaves the widgets as
                // they were.
                if (ids.isNotEmpty()) draw(ctx, m, ids, c)
            }
        } catch (_: Exception) {}
    }

    /** Whether the screen is interactive; assumed on when the state can't be read. */
    fun screenOn(ctx: Context): Boolean = try {
        ctx.getSystemService(PowerManager::class.java).isInteractive
    } catch (_: Exception) { true }

    /**
     * Each action gets its own request code from its name, and FLAG_UPDATE_CURRENT updates an
     * existing matching PendingIntent rather than adding another.
     */
    private fun press(ctx: Context, action: String): PendingIntent = PendingIntent.getActivity(ctx, action.hashCode(),
        Intent(ctx, WidgetAction::class.java).setAction("w.$action")
            // The trampoline runs in its own task, stays out of recents and opens without animation.
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun clock(ms: Long): String {
        // Hours appear only from one hour up: 65000 ms gives "1:05", and 3725000 ms gives
        // "1:02:05".
        val s = ms / 1000; return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }

    /** Paint one widget kind from the snapshot. */
    fun draw(ctx: Context, m: AppWidgetManager, ids: IntArray, kind: Class<*>) {
        val p = prefs(ctx)
        val title = p.getString("title", "") ?: ""
        val artist = p.getString("artist", "") ?: ""
        val album = p.getString("album", "") ?: ""
        // Read once so the play icon, the button actions and the chronometer all agree; a saved
        // "playing" with no running service reads as not live.
        val live = live(ctx)
        // Quick never shows art, so skip decoding the cover for it.
        val art = if (kind == QuickWidget::class.java) null else cover(ctx)

        val v = when (kind) {
            QuickWidget::class.java -> RemoteViews(ctx.packageName, R.layout.widget_pelbebex_quick).also { r ->
                // The subtitle names the song that will be resumed.
                r.setTextViewText(R.id.w_sub, title.ifEmpty { "Your last song" })
                r.setOnClickPendingIntent(R.id.w_shuffleall, press(ctx, "shuffleall"))
                // While live the button pauses through toggle; otherwise it resumes the saved
                // song.
                r.setOnClickPendingIntent(R.id.w_resume, press(ctx, if (live) "toggle" else "resume"))
                r.setTextViewText(R.id.w_resume_txt, if (live) "Pause" else "Resume")
            }
            else -> RemoteViews(ctx.packageName, if (kind == CardWidget::class.java) R.layout.widget_pelbebex_card else R.layout.widget_pelbebex_strip).also { r ->
                r.setTextViewText(R.id.w_title, title.ifEmpty { "PELBEBEX" })
                r.setTextViewText(R.id.w_artist, if (title.isEmpty()) "Tap play to start" else artist)
                if (art != null) r.setImageViewBitmap(R.id.w_cover, art) else r.setImageViewResource(R.id.w_cover, R.mipmap.ic_launcher)
                r.setImageViewResource(R.id.w_play, if (live) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
                r.setOnClickPendingIntent(R.id.w_prev, press(ctx, "prev"))
                r.setOnClickPendingIntent(R.id.w_play, press(ctx, "toggle"))
                r.setOnClickPendingIntent(R.id.w_next, press(ctx, "next"))
                r.setOnClickPendingIntent(R.id.w_text, press(ctx, "open"))
                r.setOnClickPendingIntent(R.id.w_cover, press(ctx, "open"))
                if (kind == CardWidget::class.java) {
                    r.setTextViewText(R.id.w_album, album); r.setViewVisibility(R.id.w_album, if (album.isEmpty()) View.GONE else View.VISIBLE)
                    val dur = p.getLong("dur", 0L)
                    // Total and progress only over a known duration.
                    val pos = posNow(ctx)
                    // The chronometer counts up from the snapshot position and ticks only while live.
                    val base = SystemClock.elapsedRealtime() - pos
                    r.setChronometer(R.id.w_elapsed, base, null, live)
                    r.setTextViewText(R.id.w_total, if (dur > 0) clock(dur) else "")
                    // Progress is in thousandths and guarded against dur 0: pos 90000 of 180000
                    // gives 500.
                    r.setProgressBar(R.id.w_progress, 1000, if (dur > 0) (pos * 1000 / dur).toInt() else 0, false)
                    // Lit flags in green, unlit in grey.
                    r.setTextColor(R.id.w_shuffle, if (p.getBoolean("shuffle", false)) 0xFF5CE67A.toInt() else 0xFF8C8C9C.toInt())
                    r.setTextColor(R.id.w_keep, if (p.getBoolean("keep", false)) 0xFF5CE67A.toInt() else 0xFF8C8C9C.toInt())
                    r.setOnClickPendingIntent(R.id.w_shuffle, press(ctx, "shuffle"))
                    r.setOnClickPendingIntent(R.id.w_keep, press(ctx, "keepgoing"))
                }
            }
        }
        // One call replaces the views of every pinned instance of this kind.
        m.updateAppWidget(ids, v)
    }
}

/** The three pinned kinds; each draws the ids it is given from the snapshot. */
class StripWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, m: AppWidgetManager, ids: IntArray) = Widgets.draw(ctx, m, ids, StripWidget::class.java)
}
class CardWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, m: AppWidgetManager, ids: IntArray) = Widgets.draw(ctx, m, ids, CardWidget::class.java)
}
class QuickWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, m: AppWidgetManager, ids: IntArray) = Widgets.draw(ctx, m, ids, QuickWidget::class.java)
}
