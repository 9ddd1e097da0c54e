/*
 * Extension helpers on AndroidComposeTestRule for the screen tests. screenshot draws the whole
 * window holding a node into a PNG file. pick backs a content URI with given bytes in
 * Robolectric's content resolver, then answers the activity's last started picker with that URI.
 */
package com.peltaria.printer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import android.net.Uri
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Draws the window that holds [node] into target/[name] (a sheet or a dialog is a window of its own). */
fun AndroidComposeTestRule<*, *>.screenshot(node: SemanticsNodeInteraction, name: String) {
    waitForIdle()
    // Goes from the node to its Compose root view and then to rootView, so the picture covers the
    // full window and not just the node.
    val view = (node.fetchSemanticsNode().root as ViewRootForTest).view.rootView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // The view is drawn on the UI thread.
    runOnUiThread { view.draw(Canvas(bitmap)) }
    // The folder comes from the screenshot.dir system property, defaults to target, and is created
    // if missing.
    val dir = File(System.getProperty("screenshot.dir") ?: "target").apply { mkdirs() }
    File(dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Answers the system picker that the activity last started, which must be [action], with [uri] holding [bytes]. */
fun AndroidComposeTestRule<*, MainActivity>.pick(action: String, uri: Uri, bytes: ByteArray) {
    // Registered before the result is delivered, so the stream is in place when the URI is opened.
    shadowOf(activity.contentResolver).registerInputStream(uri, bytes.inputStream())
    // Takes the latest activity started for a result and checks its action before answering.
    val picker = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(action, picker.action)
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    waitForIdle()
}
