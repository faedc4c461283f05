/*
 * Tests installUpdate, where the bridge downloads an APK over HTTPS from the release host, reports
 * progress and readiness to the page, and opens the installer on a FileProvider URI. Before each
 * test keytool makes a certificate for updates.example. A local HttpsServer on port 443 then
 * serves a fixed 200,000-byte body for /PELBEBEX.apk and 404 otherwise. HttpsURLConnection's
 * default socket factory is made to trust that certificate and is put back after the test.
 */
package com.pelbebex.mobile

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// updates.example is mapped to 127.0.0.1 by src/test/resources/hosts (surefire's argLine); the
// release host is served here over https with a certificate made for the run.
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
  private lateinit var server: HttpsServer
  /**
   * The body is a repeating byte pattern so the installed copy can be compared byte for byte.
   */
  private val apk = ByteArray(200_000) { it.toByte() }
  private val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

  @Before fun serve() {
    resetStatics()
    // FileProvider caches its path setups statically, and clearing the cache keeps an earlier
    // test's context from being reused.
    androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
      .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    // The temp file is deleted so keytool creates the keystore itself.
    val store = File.createTempFile("updates", ".p12").apply { delete(); deleteOnExit() }
    val made = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
      "-alias", "updates", "-keyalg", "RSA", "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example",
      "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit")
      .redirectErrorStream(true).start().waitFor()
    // A nonzero keytool exit means there is no keystore, so the test stops here.
    assertEquals(0, made)
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
    val serverTls = SSLContext.getInstance("TLS").apply {
      init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
    }
    val clientTls = SSLContext.getInstance("TLS").apply {
      // The client trusts only the certificate in this keystore.
      init(null, TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
    }
    HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.socketFactory)
    // Port 443 is the default port for the https URL.
    server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    server.httpsConfigurator = HttpsConfigurator(serverTls)
    server.createContext("/") { x ->
      if (x.requestURI.path == "/PELBEBEX.apk") { x.sendResponseHeaders(200, apk.size.toLong()); x.responseBody.use { it.write(apk) } }
      else { x.sendResponseHeaders(404, -1); x.close() }
    }
    server.start()
  }

  @After fun stop() {
    server.stop(0)
    HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
  }

  @Test fun updateDownloadsWithProgressThenHandsTheApkToTheInstaller() {
    val page = Page()
    page.bridge.installUpdate("https://updates.example/PELBEBEX.apk")
    val said = ArrayList<String>()
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + 10_000
    // Runs one task at a time and reads the script after each, because page.js keeps only the
    // latest and reports that land together would otherwise be missed.
    while (said.lastOrNull()?.let { "\"ready\"" in it || "\"error\"" in it } != true) {
      assertTrue(System.currentTimeMillis() < end)
      if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
      page.js?.takeIf { "Update(" in it && it != said.lastOrNull() }?.let { said.add(it) }
    }
    // The installer starts after ready is reported, so the test waits for it.
    idleUntil { shadowOf(page.activity).peekNextStartedActivity() != null }
    assertTrue(said.first().contains("(\"progress\","))
    // The last progress report before ready is 100.
    assertEquals("window.__pelbebexUpdate && window.__pelbebexUpdate(\"progress\",\"100\")", said[said.size - 2])
    assertEquals("window.__pelbebexUpdate && window.__pelbebexUpdate(\"ready\",\"\")", said.last())
    val view = shadowOf(page.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("application/vnd.android.package-archive", view.type)
    assertEquals("content://com.pelbebex.mobile.fileprovider/update/PELBEBEX.apk", view.dataString)
    assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // Reading back through the content URI must return exactly the downloaded bytes.
    assertArrayEquals(apk, app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
  }

  @Test fun updateRefusesOtherHostsAndReportsHttpFailures() {
    val page = Page()
    // Plain http is refused at once, with no request made, even for the right host.
    page.bridge.installUpdate("http://updates.example/PELBEBEX.apk")
    assertEquals("window.__pelbebexUpdate && window.__pelbebexUpdate(\"error\",\"not from updates.example\")", page.js)
    page.bridge.installUpdate("https://updates.example/missing.apk")
    idleUntil { page.js!!.contains("404") }
    assertEquals("window.__pelbebexUpdate && window.__pelbebexUpdate(\"error\",\"the website said 404\")", page.js)
    // No installer is started after a failure.
    assertEquals(null, shadowOf(page.activity).nextStartedActivity)
  }
}
