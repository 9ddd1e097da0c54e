/*
 * Shows a bitmap fitted inside a full-screen black box and lets the user pick a rectangular region
 * of it, then returns that region as a new bitmap. The crop box is held as one fractional Rect
 * (0..1 of the Canvas size), shared by the pan gesture on the Canvas, the four corner handles and
 * the confirm action. The Canvas records its pixel size while drawing, and the handles and the
 * crop conversion both depend on that size being known, so nothing can be cropped or dragged by a
 * handle before the first draw. On confirm, the fractional box is mapped back through the
 * ContentScale.Fit scaling and centring into bitmap pixels.
 */
package com.peltaria.printer.ui.wrongbook

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.peltaria.printer.ui.theme.PeltariaPalette

/**
 * 轻量级图片裁剪组件。
 * 提供可拖拽的四角裁剪框，支持自由调整裁剪区域。
 *
 * @param bitmap    待裁剪的原始位图
 * @param onCrop    确认裁剪后回调，返回裁剪后的新位图
 * @param onCancel  取消裁剪回调
 */
@Composable
fun ImageCropper(
    bitmap: Bitmap,
    onCrop: (Bitmap) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on bitmap, so the ImageBitmap wrapper is rebuilt only when a different bitmap is
    // passed in.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }

    // 裁剪框相对 Canvas 的比例坐标，值范围 0..1，表示左上角与右下角
    var cropRect by remember {
        // Starts inset by 10% on every side. Because the box is stored as fractions, it keeps its
        // relative place if the Canvas is resized.
        mutableStateOf(Rect(0.1f, 0.1f, 0.9f, 0.9f))
    }

    // Canvas 在屏幕上的实际尺寸
    var canvasWidth by remember { mutableStateOf(0f) }
    // Both stay 0 until the Canvas first draws. The confirm action and the handles check for that
    // and do nothing.
    var canvasHeight by remember { mutableStateOf(0f) }

    // A local function that reads cropRect and the canvas size through state delegates when it is
    // called, so it always uses the latest box even though it is only rebuilt when bitmap or
    // onCrop change.
    val confirmCrop = remember(bitmap, onCrop) {
        fun() {
            val imgW = bitmap.width.toFloat()
            val imgH = bitmap.height.toFloat()
            // If the Canvas has not been measured yet, it returns without calling onCrop.
            if (canvasWidth <= 0f || canvasHeight <= 0f) return
            // ContentScale.Fit: 图片整体等比缩放
            val scaleFit = minOf(canvasWidth / imgW, canvasHeight / imgH)
            val scaledImgW = imgW * scaleFit
            val scaledImgH = imgH * scaleFit
            // 图片在 Canvas 中居中的偏移
            val offsetX = (canvasWidth - scaledImgW) / 2f
            val offsetY = (canvasHeight - scaledImgH) / 2f
            // 裁剪框在 Canvas 坐标系中的像素位置
            val cropLeftC = cropRect.left * canvasWidth
            val cropTopC = cropRect.top * canvasHeight
            val cropRightC = cropRect.right * canvasWidth
            val cropBottomC = cropRect.bottom * canvasHeight

            // 转换为原始位图坐标
            val left = ((cropLeftC - offsetX) / scaleFit).toInt().coerceIn(0, bitmap.width - 1)
            val top = ((cropTopC - offsetY) / scaleFit).toInt().coerceIn(0, bitmap.height - 1)
            val cropPixelW = ((cropRightC - cropLeftC) / scaleFit).toInt().coerceIn(1, bitmap.width - left)
            val cropPixelH = ((cropBottomC - cropTopC) / scaleFit).toInt().coerceIn(1, bitmap.height - top)
            // Copies the clamped pixel region into a new bitmap. The clamps above keep left+width
            // and top+height inside the source, as createBitmap requires.
            val cropped = Bitmap.createBitmap(bitmap, left, top, cropPixelW, cropPixelH)
            onCrop(cropped)
        }
    }

    // Children are drawn in order, so the Canvas overlay sits over the image, the invisible
    // handles sit over the Canvas, and the button row sits on top.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // 底图
        Image(
            bitmap = imageBitmap,
            contentDescription = "裁剪图片",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // Canvas 裁剪遮罩 + 裁剪框
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Only the pan delta is used; zoom and rotation are ignored. The pixel pan is
                    // turned into a fraction and clamped so the whole box stays inside 0..1 at its
                    // current size. For example, with width 0.8, left can only move within 0..0.2.
                    detectTransformGestures { _, pan, _, _ ->
                        val cropWidth = cropRect.right - cropRect.left
                        val cropHeight = cropRect.bottom - cropRect.top
                        val newLeft = (cropRect.left + pan.x / canvasWidth).coerceIn(0f, 1f - cropWidth)
                        val newRight = newLeft + cropWidth
                        val newTop = (cropRect.top + pan.y / canvasHeight).coerceIn(0f, 1f - cropHeight)
                        val newBottom = newTop + cropHeight
                        // 限制边界
                        if (newRight <= 1f && newBottom <= 1f) {
                            cropRect = Rect(newLeft, newTop, newRight, newBottom)
                        }
                    }
                },
        ) {
            // The size is captured during the draw phase. These are state writes, so the handles
            // recompose with the real size after the first frame.
            canvasWidth = size.width
            canvasHeight = size.height

            val left = cropRect.left * size.width
            val top = cropRect.top * size.height
            val right = cropRect.right * size.width
            val bottom = cropRect.bottom * size.height
            val cropW = right - left
            val cropH = bottom - top

            // 裁剪框外的半透明遮罩
            val overlay = Color.Black.copy(alpha = 0.6f)
            // The top and bottom strips span the full width. The left and right strips cover only
            // the box's height, so the four strips do not overlap.
            drawRect(overlay, topLeft = Offset(0f, 0f), size = Size(size.width, top))
            drawRect(overlay, topLeft = Offset(0f, bottom), size = Size(size.width, size.height - bottom))
            drawRect(overlay, topLeft = Offset(0f, top), size = Size(left, cropH))
            drawRect(overlay, topLeft = Offset(right, top), size = Size(size.width - right, cropH))

            // 裁剪框边框
            val frameColor = Color.White
            drawRect(frameColor, topLeft = Offset(left, top), size = Size(cropW, cropH), style = Stroke(width = 3f))

            // 四角标记（L 形）
            val cornerLen = 30f
            val cornerThick = 6f
            // 左上角
            drawRect(frameColor, topLeft = Offset(left, top), size = Size(cornerLen, cornerThick))
            drawRect(frameColor, topLeft = Offset(left, top), size = Size(cornerThick, cornerLen))
            // 右上角
            drawRect(frameColor, topLeft = Offset(right - cornerLen, top), size = Size(cornerLen, cornerThick))
            drawRect(frameColor, topLeft = Offset(right - cornerThick, top), size = Size(cornerThick, cornerLen))
            // 左下角
            drawRect(frameColor, topLeft = Offset(left, bottom - cornerThick), size = Size(cornerLen, cornerThick))
            drawRect(frameColor, topLeft = Offset(left, bottom - cornerLen), size = Size(cornerThick, cornerLen))
            // 右下角
            drawRect(frameColor, topLeft = Offset(right - cornerLen, bottom - cornerThick), size = Size(cornerLen, cornerThick))
            drawRect(frameColor, topLeft = Offset(right - cornerThick, bottom - cornerLen), size = Size(cornerThick, cornerLen))

            // 网格线（三等分）
            val gridColor = frameColor.copy(alpha = 0.6f)
            val gridPath = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
            // i = 1 and 2 place lines at one third and two thirds. For example, cropW = 300 and
            // left = 50 give x = 150 and 250.
            for (i in 1..2) {
                val xStep = cropW / 3f * i + left
                drawLine(gridColor, start = Offset(xStep, top), end = Offset(xStep, bottom), strokeWidth = 1f, pathEffect = gridPath)
                val yStep = cropH / 3f * i + top
                drawLine(gridColor, start = Offset(left, yStep), end = Offset(right, yStep), strokeWidth = 1f, pathEffect = gridPath)
            }
        }

        // 四角拖拽手柄
        CornerHandle(canvasWidth, canvasHeight, onDrag = { dx, dy ->
            cropRect = Rect(
                (cropRect.left + dx).coerceIn(0f, cropRect.right - 0.1f),
                (cropRect.top + dy).coerceIn(0f, cropRect.bottom - 0.1f),
                cropRect.right,
                cropRect.bottom,
            )
        }, fractionX = cropRect.left, fractionY = cropRect.top)
        // The top-right handle moves top and right. The right edge stays between left + 0.1 and 1.
        CornerHandle(canvasWidth, canvasHeight, onDrag = { dx, dy ->
            cropRect = Rect(
                cropRect.left,
                (cropRect.top + dy).coerceIn(0f, cropRect.bottom - 0.1f),
                (cropRect.right + dx).coerceIn(cropRect.left + 0.1f, 1f),
                cropRect.bottom,
            )
        }, fractionX = cropRect.right, fractionY = cropRect.top)
        // The bottom-left handle moves left and bottom under the same 0.1 minimum gap.
        CornerHandle(canvasWidth, canvasHeight, onDrag = { dx, dy ->
            cropRect = Rect(
                (cropRect.left + dx).coerceIn(0f, cropRect.right - 0.1f),
                cropRect.top,
                cropRect.right,
                (cropRect.bottom + dy).coerceIn(cropRect.top + 0.1f, 1f),
            )
        }, fractionX = cropRect.left, fractionY = cropRect.bottom)
        // The bottom-right handle moves right and bottom. The left and top edges stay fixed.
        CornerHandle(canvasWidth, canvasHeight, onDrag = { dx, dy ->
            cropRect = Rect(
                cropRect.left,
                cropRect.top,
                (cropRect.right + dx).coerceIn(cropRect.left + 0.1f, 1f),
                (cropRect.bottom + dy).coerceIn(cropRect.top + 0.1f, 1f),
            )
        }, fractionX = cropRect.right, fractionY = cropRect.bottom)

        // 底部按钮栏
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.8f))
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cancel calls onCancel directly; cropRect is left as it was.
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            ) { Text("取消") }
            Button(
                onClick = confirmCrop,
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PeltariaPalette.Brand),
            ) { Text("确认裁剪") }
        }
    }
}
/**
 * An invisible 48dp touch target centred on one corner of the crop box. It turns drag deltas in
 * pixels into fractions of the Canvas size and passes them to onDrag, which decides which edges
 * move.
 */
@Composable
private fun CornerHandle(
    canvasWidth: Float,
    canvasHeight: Float,
    onDrag: (dx: Float, dy: Float) -> Unit,
    fractionX: Float,
    fractionY: Float,
) {
    // No handle is placed until the Canvas size is known. This also avoids dividing by zero in the
    // drag conversion.
    if (canvasWidth <= 0f || canvasHeight <= 0f) return
    val size = 48.dp
    val density = LocalDensity.current
    val sizePx = with(density) { size.toPx() }
    // Subtracts half the handle size in pixels so the box is centred on the corner, then converts
    // to dp for offset. For example, at density 3, sizePx = 144; with fraction 0.1 and canvas
    // 1000, the offset is 100-72 = 28px.
    val offsetX = with(density) { (fractionX * canvasWidth - sizePx / 2).toDp() }
    val offsetY = with(density) { (fractionY * canvasHeight - sizePx / 2).toDp() }
    // 透明触摸区域，不需要可见内容（角标记已在 Canvas 绘制）
    Box(
        modifier = Modifier
            .offset(x = offsetX, y = offsetY)
            .size(size)
            .pointerInput(canvasWidth, canvasHeight) {
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    // Converts the pixel drag into a fraction of the Canvas. For example, a 50px
                    // move on a 1000px-wide canvas gives dx = 0.05.
                    onDrag(dragAmount.x / canvasWidth, dragAmount.y / canvasHeight)
                }
            },
    )
}
