/*
 * Drives the Markdown 打印 screen and checks MarkdownPrintViewModel's state. Typing, pasting and
 * importing text render a preview bitmap 384 pixels wide, and choosing or importing a font renders
 * it again. Printing streams that preview to a shadowed Bluetooth socket as a raster image. Every
 * test starts on the screen opened in openScreen, and the pick helper answers the file pickers.
 */
package com.peltaria.printer

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.peltaria.printer.model.ConnState
import com.peltaria.printer.ui.mdprint.MarkdownPrintViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.DataInputStream
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
// tall enough for the whole screen: the font row and the print button sit below the preview
@Config(qualifiers = "h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarkdownPrintTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Looked up on each use. ViewModelProvider returns the instance it already holds for the
     * activity.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[MarkdownPrintViewModel::class.java]
    /**
     * A getter rather than a stored value, so each read inside a waitUntil lambda sees the latest
     * state.
     */
    private val state get() = viewModel.state.value

    @Before
    fun openScreen() {
        rule.onNodeWithText("Markdown 打印").performClick()
        rule.waitForIdle()
    }

    /**
     * Types into the node that accepts text input. It then waits up to five seconds for a preview,
     * because callers read state.preview right after this returns.
     */
    private fun type(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.waitUntil(5_000) { state.preview != null }
    }

    @Test
    fun typingAndPasteRenderThePreview() {
        // Before any text is typed, the screen shows the 空 placeholder.
        rule.onNodeWithText("空").assertExists()
        type("# 标题\n\n*强调* 与列表：\n\n- 一\n- 二")
        val typed = state.preview!!
        // 384 pixels is 48 bytes of one bit each, the row width the print test reads back.
        assertEquals(384, typed.width)
        rule.onNodeWithContentDescription("打印预览").assertExists()
        rule.screenshot(rule.onNodeWithContentDescription("打印预览"), "markdown.png")

        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // With an empty clipboard, paste leaves the typed text in place.
        clipboard.clearPrimaryClip()
        rule.onNodeWithContentDescription("粘贴剪贴板").performClick()
        assertTrue(state.text.startsWith("# 标题"))

        clipboard.setPrimaryClip(ClipData.newPlainText("md", "**粘贴**"))
        rule.onNodeWithContentDescription("粘贴剪贴板").performClick()
        assertEquals("**粘贴**", state.text)
        // A new render produces a new bitmap, so identity (!==) with the earlier preview shows
        // that the paste rendered again.
        rule.waitUntil(5_000) { state.preview !== typed }
    }

    @Test
    fun importedTextFileReplacesTheText() {
        rule.onNodeWithContentDescription("导入 md/txt 文件").performClick()
        // The picker is answered with a URI whose stream holds the file's bytes. The test then
        // waits for the new text and a rendered preview together.
        rule.pick(Intent.ACTION_OPEN_DOCUMENT, Uri.parse("content://docs/note.md"), "# 来自文件".toByteArray())
        rule.waitUntil(5_000) { state.text == "# 来自文件" && state.preview != null }
    }

    @Test
    fun choosingAFontRendersAgain() {
        type("Hello fonts 123")
        val before = state.preview!!
        // Scrolls first, because the font row sits below the preview.
        rule.onNodeWithText("monospace").performScrollTo().performClick()
        rule.waitUntil(5_000) { state.preview !== before }
        // monospace is at index 2 of the family list.
        assertEquals(2, state.fontFamilyIndex)
        // sameAs compares pixels, so the new render must actually draw differently.
        assertFalse(before.sameAs(state.preview))
    }

    @Test
    fun importedFontCanBeChosenAndDeleted() {
        rule.onNodeWithText("导入字体").performScrollTo().performClick()
        // The font file is 64 zero bytes. The test only checks that its name joins
        // state.fontFamilies.
        rule.pick(Intent.ACTION_OPEN_DOCUMENT, Uri.parse("content://docs/MyFont.ttf"), ByteArray(64))
        rule.waitUntil(5_000) { "MyFont.ttf" in state.fontFamilies }
        // A built-in family such as serif does not count as imported.
        assertFalse(viewModel.isImportedFont("serif"))
        rule.onNodeWithText("MyFont.ttf").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(state.fontFamilies.indexOf("MyFont.ttf"), state.fontFamilyIndex)

        // Deleting the selected imported font removes its file under filesDir/fonts and moves the
        // selection back to index 0.
        rule.onNodeWithContentDescription("删除字体 MyFont.ttf").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("MyFont.ttf").assertDoesNotExist()
        assertFalse(File(app.filesDir, "fonts/MyFont.ttf").exists())
        assertEquals(0, state.fontFamilyIndex)
    }

    @Test
    fun printSendsThePreviewAsRasterToTheSocket() {
        // The shadow adapter is enabled and MainViewModel.BT_PERMISSIONS granted before connect.
        // The test then waits for the CONNECTED status.
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(*MainViewModel.BT_PERMISSIONS)
        val printer = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        printer.connect("00:11:22:33:44:55")
        rule.waitUntil(5_000) { printer.printerStatus.value.connState == ConnState.CONNECTED }
        type("# 打印\n\n**粗体**")
        val preview = state.preview!!

        rule.onNodeWithText("打印").performScrollTo().performClick()
        // the pipe holds 1 KiB, so the write waits for this reader and printing stays true
        rule.waitUntil(5_000) { state.printing }
        // While printing is true, the text field, found by its content, is disabled.
        rule.onNode(hasText("粗体", substring = true)).assertIsNotEnabled()

        // A socket for the same address. Its shadow's outputStreamSink yields the bytes the print
        // wrote, read in order below.
        val socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID())
        val sink = DataInputStream(shadowOf(socket).outputStreamSink)
        val h = preview.height
        val header = ByteArray(8).also(sink::readFully)
        // The header is GS v 0 (0x1D 0x76 0x30), then mode 0, then the width of 48 bytes as low
        // and high bytes, then the height as low and high bytes. For a height of 300 (0x12C), the
        // last two bytes are 44 and 1.
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 48, 0, (h and 0xFF).toByte(), (h shr 8).toByte()), header)
        // The raster is one bit per pixel, 48 bytes per row, for h rows.
        val raster = ByteArray(48 * h).also(sink::readFully)
        for (y in 0 until h) for (x in 0 until 384) {
            // A pixel counts as dark when its red channel is below 128, and a dark pixel must be a
            // set bit.
            val dark = Color.red(preview.getPixel(x, y)) < 128
            // Pixel x of row y sits in byte y*48 + x/8, with the high bit first. For example, x =
            // 10 lands in byte 1 under mask 0x80 shr 2 = 0x20.
            val bit = raster[y * 48 + x / 8].toInt() and (0x80 shr (x % 8)) != 0
            assertEquals("pixel $x,$y", dark, bit)
        }
        // A blank preview would match an all-zero raster, so at least one set bit is required.
        assertTrue(raster.any { it != 0.toByte() })
        // Three line feeds (0x0A) follow the image.
        assertArrayEquals(byteArrayOf(0x0A, 0x0A, 0x0A), ByteArray(3).also(sink::readFully))
        // printing returns to false once the write completes.
        rule.waitUntil(5_000) { !state.printing }
    }

    @Test
    fun printWithoutPrinterSaysSo() {
        type("无打印机")
        rule.onNodeWithText("打印").performScrollTo().performClick()
        rule.waitUntil(5_000) { !state.printing }
        // With no connected printer, the print ends and the latest toast states the failure.
        assertEquals("打印失败：打印机未连接", ShadowToast.getTextOfLatestToast())
    }
}
