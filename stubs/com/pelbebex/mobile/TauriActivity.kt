// Stand-in for the Tauri framework's activity, the host of this project's code: in the real app
// it creates the webview that runs the page and hands it to onWebViewCreate. This one only makes a
// plain WebView, shows it and hands it on, so that MainActivity can run in Robolectric.
package com.pelbebex.mobile

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity

open class TauriActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = WebView(this)
    setContentView(webView)
    onWebViewCreate(webView)
  }

  open fun onWebViewCreate(webView: WebView) {}
}
