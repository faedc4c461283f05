package com.pelbebex.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Invisible trampoline behind every widget button.
 *
 * When the engine is already listening, music actions are handed straight to
 * it and this activity finishes with NO window and NO transition.
 *
 * A play tap (resume, shuffle-all, or toggle while not playing) sends its
 * command and then WATCHES the player; only if nothing plays within 3 s does
 * the widget fall back to opening the app. Open actions, and any action while
 * no engine is listening, open the app.
 */
class WidgetAction : Activity() {
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Actions arrive as "w.<name>"; a missing intent or action becomes empty and falls through
        // to opening the app on the resume screen.
        val a = (intent?.action ?: "").removePrefix("w.")
        // An engine is listening once its play-request listener is registered.
        val warm = PlaybackService.onPlayReq != null
        // Toggle counts as a play tap only while nothing is playing; while playing it is a pause
        // and goes straight to the engine.
        val playTap = a == "resume" || (a == "toggle" && !PlaybackService.playing) || a == "shuffleall"
        if (warm && a != "open" && !playTap) {
            // A live engine is already listening: dispatch straight to it.
            when (a) {
                "toggle" -> PlaybackService.onCmd?.invoke("pause", 0L); "next", "prev", "shuffle", "keepgoing" -> PlaybackService.onCmd?.invoke(a, 0L)
                else -> {} // unknown actions do nothing
            }
            done()
        } else if (warm && playTap) {
            MainActivity.wakePage?.invoke()
            // Send the real command first, then WATCH whether playback actually starts.
            if (a == "shuffleall") PlaybackService.onPlayReq?.invoke("id", "shuf|all")
            else PlaybackService.onCmd?.invoke("play", 0L)
            val deadline = System.currentTimeMillis() + 3000
            // Declared before assignment so the runnable can repost itself every 250 ms until
            // playback starts or the deadline passes.
            lateinit var watch: Runnable
            watch = Runnable {
                if (PlaybackService.playing) return@Runnable done()
                // Nothing started in time: open the app on the matching screen.
                if (System.currentTimeMillis() > deadline) openApp(if (a == "shuffleall") "shuffleall" else "resume") else main.postDelayed(watch, 250)
            }
            main.postDelayed(watch, 250)
        } else openApp(a)
    }

    private fun openApp(a: String) {
        val w = when (a) { "open", "shuffle", "keepgoing" -> "open"; "shuffleall" -> "shuffleall"; else -> "resume" }
        try { startActivity(Intent(this, MainActivity::class.java).putExtra("widget", w).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        done()
    }
    /**
     * Clearing the handler first stops a pending watch from firing after finish; the zero
     * transition keeps the exit invisible.
     */
    private fun done() { main.removeCallbacksAndMessages(null); finish(); overridePendingTransition(0, 0) }
    /**
     * Covers finishing by other routes, so the watch never runs on a destroyed activity.
     */
    override fun onDestroy() { main.removeCallbacksAndMessages(null); super.onDestroy() }
}
