/*
 * Shows the print preview inside a BoxWithConstraints. If a bitmap is present it is scaled to the
 * container width. Otherwise a centered placeholder tells an empty document apart from one that
 * has text but no preview.
 */
package com.peltaria.printer.ui.mdprint

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltaria.printer.ui.theme.PeltariaPalette

/** 预览内容：有预览图时显示预览图；空内容 -> "空"；否则 -> "…"。 */
class MdPreviewContent(
    private val preview: Bitmap?,
    private val text: String,
) {
    /**
     * As a member extension, this needs both an instance and a BoxWithConstraintsScope receiver,
     * for example with(content) { invoke() } inside BoxWithConstraints.
     */
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        // 预览图按 384 点打印宽度随容器宽度缩放
        // This is dp per bitmap pixel. With maxWidth 192dp, scale is 0.5, so a 384×1000 bitmap is
        // drawn 192dp wide and 500dp tall.
        val scale = maxWidth.value / PRINT_WIDTH
        // The bitmap is checked first, so it is shown even when the text is empty.
        if (preview != null) {
            // 预览区限高 200dp，可纵向滚动
            val h = (preview.height * scale).dp
            // The viewport is fixed at 200dp, so the 500dp-tall image from the example above
            // scrolls by 300dp.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // this@invoke is needed because inside Box the receiver is a plain BoxScope
                // without maxWidth. Width and height use the same scale, so FillBounds keeps the
                // bitmap's aspect ratio.
                Image(
                    bitmap = preview.asImageBitmap(),
                    contentDescription = "打印预览",
                    modifier = Modifier.width(this@invoke.maxWidth).height(h),
                    contentScale = ContentScale.FillBounds
                )
            }
        } else if (text.isEmpty()) {
            // 空状态文案居中灰占位。
            Text("空", modifier = Modifier.align(Alignment.Center), color = PeltariaPalette.TextSecondary, fontSize = 13.sp)
        } else {
            // This placeholder is shown when there is text but the preview is still null.
            Text("…", modifier = Modifier.align(Alignment.Center), color = PeltariaPalette.TextSecondary, fontSize = 13.sp)
        }
    }
}
