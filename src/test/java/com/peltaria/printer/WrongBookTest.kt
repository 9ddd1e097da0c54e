/*
 * Tests the 错题本 cropper. Each test opens the screen, feeds a solid 100 × 50 PNG through the
 * content picker, and waits for the 确认裁剪 button. It then either confirms and checks the cropped
 * image's size, or cancels and checks that the screen is back at its image chooser with no result.
 */
package com.peltaria.printer

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.IntSize
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WrongBookTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Opens 错题本 and picks a 100 x 50 photo, which the cropper then shows. */
    @Before
    fun pickPhoto() {
        rule.onNodeWithText("错题本").performClick()
        rule.onNodeWithText("选择图片").performClick()
        // Encodes the photo as PNG bytes in memory, so the picker's stream delivers a real image
        // file.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF4A7BD0.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Tapping 选择图片 must have started ACTION_GET_CONTENT, which pick asserts before delivering
        // the photo.
        rule.pick(Intent.ACTION_GET_CONTENT, Uri.parse("content://media/photo.png"), png)
        rule.onNodeWithText("确认裁剪").assertIsDisplayed()
    }

    @Test
    fun confirmShowsTheCroppedImage() {
        // Saves the cropper window before confirming, since confirming replaces it.
        rule.screenshot(rule.onNodeWithText("确认裁剪"), "cropper.png")
        rule.onNodeWithText("确认裁剪").performClick()
        // The photo fills the width of the 320-px screen, so the default box (10 % inset of the
        // screen) keeps 80 % of its width and, being taller than the photo, all of its height.
        assertEquals(IntSize(80, 50), rule.onNodeWithContentDescription("裁剪结果").fetchSemanticsNode().size)
    }

    @Test
    fun cancelGoesBackWithoutAResult() {
        rule.onNodeWithText("取消").performClick()
        // Cancel shows the 选择图片 button again and no 裁剪结果 node.
        rule.onNodeWithText("选择图片").assertIsDisplayed()
        rule.onNodeWithContentDescription("裁剪结果").assertDoesNotExist()
    }
}
