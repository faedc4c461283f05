/*
 * Launches the app through the single activity that answers the launcher intent, as a launcher
 * would. It prints the alias and its target, whether the webview carries the PelbebexNative
 * bridge, and the last evaluated script. Its only checks are that exactly one launcher entry
 * exists and that the content view's first child is a WebView.
 */
package com.pelbebex.mobile

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as the launcher does and prints what the page is handed (README: start). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test fun start() {
    val ctx = RuntimeEnvironment.getApplication()
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
    val alias = ctx.packageManager.queryIntentActivities(launch, 0).single().activityInfo
    println("launcher entry: ${alias.name} -> ${alias.targetActivity}")
    // The activity class is loaded from the alias's target name, so this follows the manifest
    // rather than naming MainActivity.
    val activity = Robolectric.buildActivity(Class.forName(alias.targetActivity) as Class<MainActivity>,
      launch.setClassName(ctx, alias.name)).setup().get()
    // Runs posted startup work so the printed script is the one the page gets after launch.
    shadowOf(Looper.getMainLooper()).idle()
    val web = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    println("bridge: " + if (shadowOf(web).getJavascriptInterface("PelbebexNative") != null) "PelbebexNative" else "none")
    println("script: ${shadowOf(web).lastEvaluatedJavascript}")
  }
}
