/*
 * Draws the text-entry area of the Markdown print card and sends edits, clipboard pastes and
 * file-import requests outward. The field reads its text from state and sends every change through
 * viewModel.updateText, so the state is the single source of the text. Both icon buttons sit in
 * the same top-end corner: the file button is pushed 40dp further left so it does not overlap the
 * paste button. The field's extra 80dp end padding keeps typed text out of that corner. The chosen
 * file is not handled here but by whoever registered filePickerLauncher.
 */
package com.peltaria.printer.ui.mdprint

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltaria.printer.ui.theme.PeltariaPalette

/** 输入卡片主体：输入框 + 右上角"从剪贴板粘贴"与"导入文件"小按钮。 */
@Composable
fun ColumnScope.MarkdownPrintCardContent(
    viewModel: MarkdownPrintViewModel,
    state: State<MarkdownPrintState>,
    filePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    // The clipboard is read here because a CompositionLocal can only be read during composition,
    // not inside the onClick lambda below.
    val clipboard = LocalClipboardManager.current
    Box(Modifier, contentAlignment = Alignment.TopStart) {
        // Editing is disabled while state.value.printing is true, and the same flag is re-read on
        // each recomposition, so the field re-enables when printing ends.
        BasicTextField(
            value = state.value.text,
            onValueChange = viewModel::updateText,
            enabled = !state.value.printing,
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp)
                .padding(end = 80.dp),
            textStyle = TextStyle(color = PeltariaPalette.TextPrimary, fontSize = 14.sp),
            cursorBrush = SolidColor(PeltariaPalette.Brand),
            decorationBox = { inner ->
                if (state.value.text.isEmpty()) {
                    // The hint is drawn before inner(), so the real field and cursor lie on top of
                    // it. It shows only while the text is empty.
                    Text(MESSAGE_HINT, color = PeltariaPalette.TextMuted, fontSize = 14.sp)
                }
                inner()
            }
        )
        // A missing clip or an empty one becomes "", which is ignored so the current text is kept.
        // A non-empty clip replaces the whole text rather than inserting at the cursor.
        IconButton(
            onClick = {
                val pasted = clipboard.getText()?.text.orEmpty()
                if (pasted.isNotEmpty()) viewModel.updateText(pasted)
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
        ) { Icon(Icons.Filled.ContentPaste, contentDescription = "粘贴剪贴板") }
        // 导入文件（md/txt）：走 SAF 选择器，与粘贴板共存
        IconButton(
            onClick = {
                filePickerLauncher.launch(
                    arrayOf("text/markdown", "text/plain", "application/octet-stream", "*/*")
                )
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 4.dp, end = 40.dp)
        ) { Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = "导入 md/txt 文件") }
    }
}
