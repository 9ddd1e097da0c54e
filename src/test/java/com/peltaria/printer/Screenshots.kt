package com.peltaria.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.io.File

/** Draws the window that holds [node] into target/[name] (a sheet or a dialog is a window of its own). */
fun AndroidComposeTestRule<*, *>.screenshot(node: SemanticsNodeInteraction, name: String) {
    waitForIdle()
    val view = (node.fetchSemanticsNode().root as ViewRootForTest).view.rootView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    runOnUiThread { view.draw(Canvas(bitmap)) }
    val dir = File(System.getProperty("screenshot.dir") ?: "target").apply { mkdirs() }
    File(dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
