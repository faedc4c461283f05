/*
 * Tests the bridge's replaceFiles and moveFiles. Both take a JSON list of path pairs, look up each
 * source's MediaStore row, ask for write access through a PendingIntent, then write the file or
 * update the row and report counts to the page. FakeMediaStore answers the media authority: a
 * path's row id is its index in paths plus one, the write request yields a PendingIntent with
 * action grant, files open from their path, and updates are recorded by id. Each test answers
 * through grant(), then waits for background work to post its result.
 */
package com.pelbebex.mobile

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Android's MediaStore for these tests: a row for each known path, the write request, the file and the row update. */
class FakeMediaStore : ContentProvider() {
  /**
   * Row ids are 1-based: the path at index 0 has id 1, and a path not listed has no row.
   */
  val paths = ArrayList<String>()
  val updates = HashMap<Long, ContentValues>()
  override fun onCreate() = true
  override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
    MatrixCursor(arrayOf(MediaStore.Audio.Media._ID)).apply {
      // Only the first selection argument is used, as the path to look up. A miss yields an empty
      // cursor.
      val i = paths.indexOf(args!![0]); if (i >= 0) addRow(arrayOf(i + 1L))
    }
  override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
    if (method == "create_write_request")
      // Any other method gets an empty bundle.
      putParcelable("result", PendingIntent.getActivity(context, 0, Intent("grant"), PendingIntent.FLAG_IMMUTABLE))
  }
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(paths[ContentUris.parseId(uri).toInt() - 1]), ParcelFileDescriptor.parseMode(mode))
  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?): Int {
    // Keeps the last values given for each id and always reports one row changed.
    updates[ContentUris.parseId(uri)] = v!!; return 1
  }
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, v: ContentValues?): Uri? = null
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MediaFilesTest {
  private lateinit var store: FakeMediaStore
  private lateinit var root: File

  @Before fun fresh() {
    resetStatics()
    // Registered under the media authority so MediaStore URIs resolve to this provider.
    store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    root = File(app.filesDir, "sdcard").apply { mkdirs() }
    // External storage points into the app files dir so move destinations can be judged against
    // it.
    ShadowEnvironment.setExternalStorageDirectory(root.toPath())
  }

  /**
   * Writes a file under root. When known, its path is added to the store so it gets a row.
   */
  private fun song(name: String, text: String, known: Boolean = true) =
    File(root, name).apply { writeText(text); if (known) store.paths.add(path) }.path

  private fun grant(page: Page, result: Int) {
    val ask = shadowOf(page.activity).nextStartedActivityForResult.intent
    assertEquals("grant", ask.action)
    // Delivers the user's answer to the write request the activity started.
    shadowOf(page.activity).receiveResult(ask, result, Intent())
  }

  @Test fun replaceWritesEachGrantedRowAndCountsTheMissingOnes() {
    val page = Page()
    val orig = song("a.mp3", "old"); val repl = song("a.new", "new", known = false)
    // One source has a row and the other does not exist, so the expected answer is 1 written and 1
    // missing.
    page.bridge.replaceFiles("""[["$orig","$repl"],["${root.path}/gone.mp3","${root.path}/gone.new"]]""")
    grant(page, Activity.RESULT_OK)
    idleUntil { page.js?.contains("Replaced(") == true }
    assertEquals("window.__pelbebexReplaced && window.__pelbebexReplaced(1, 1)", page.js)
    assertEquals("new", File(orig).readText())
    // The replacement file is consumed once its contents are written over the original.
    assertFalse(File(repl).exists())
  }

  @Test fun moveRepointsEachGrantedRowInsideStorageOnly() {
    val page = Page()
    val a = song("a.mp3", "a"); val b = song("b.mp3", "b")
    // Only the destination under root is applied. The move outside storage and the missing source
    // count as 2 not done.
    page.bridge.moveFiles("""[["$a","${root.path}/Music/New/a2.mp3"],["$b","/elsewhere/b.mp3"],["${root.path}/gone.mp3","${root.path}/x.mp3"]]""")
    grant(page, Activity.RESULT_OK)
    idleUntil { page.js?.contains("Moved(") == true }
    assertEquals("window.__pelbebexMoved && window.__pelbebexMoved(1, 2)", page.js)
    val row = store.updates.values.single()
    // A move is a row update. The destination's path below root becomes the relative path with a
    // trailing slash, and its file name becomes the display name.
    assertEquals("Music/New/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    assertEquals("a2.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
  }

  @Test fun refusalAndNoRowsAnswerWithoutWriting() {
    val page = Page()
    val orig = song("a.mp3", "old")
    page.bridge.replaceFiles("""[["$orig","${root.path}/a.new"],["${root.path}/gone.mp3","x"]]""")
    grant(page, Activity.RESULT_CANCELED)
    // A refusal answers -1 with the pair count and writes nothing.
    assertEquals("window.__pelbebexReplaced && window.__pelbebexReplaced(-1, 2)", page.js)
    assertEquals("old", File(orig).readText())
    page.bridge.moveFiles("""[["$orig","${root.path}/b.mp3"]]""")
    grant(page, Activity.RESULT_CANCELED)
    assertEquals("window.__pelbebexMoved && window.__pelbebexMoved(-1, 1)", page.js)
    // When no source has a row, no write request is made and the answer is 0 at once, so no
    // grant() follows.
    page.bridge.moveFiles("""[["${root.path}/gone.mp3","${root.path}/b.mp3"]]""")
    assertEquals("window.__pelbebexMoved && window.__pelbebexMoved(0, 1)", page.js)
  }
}
