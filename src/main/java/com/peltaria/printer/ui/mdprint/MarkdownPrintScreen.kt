package com.peltaria.printer.ui.mdprint

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltaria.printer.MainViewModel
import com.peltaria.printer.ui.theme.PeltariaPalette

/** Markdown 打印页：输入卡片、预览、字体选择与打印按钮。 */
@Composable
fun MarkdownPrintScreen(viewModel: MarkdownPrintViewModel, printer: MainViewModel) {
    val state = viewModel.state.collectAsState()
    val filePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::loadFile)
    }
    val fontPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::importFont)
    }
    val setFont = remember(viewModel) { FontFamilyIndexSetter(viewModel) }
    val isImported = remember(viewModel) { ImportedFontChecker(viewModel) }
    val deleteFont = remember(viewModel) { ImportedFontDeleter(viewModel) }
    val cardColors = CardDefaults.cardColors(containerColor = PeltariaPalette.SurfaceSunken)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Markdown 打印", color = PeltariaPalette.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Card(modifier = Modifier.fillMaxWidth().height(180.dp), colors = cardColors) {
            MarkdownPrintCardContent(viewModel, state, filePickerLauncher)
        }
        Card(modifier = Modifier.fillMaxWidth(), colors = cardColors) {
            BoxWithConstraints(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(12.dp)) {
                with(MdPreviewContent(state.value.preview, state.value.text)) { invoke() }
            }
        }
        // 字体：内置在前，导入的可删除
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            state.value.fontFamilies.forEachIndexed { i, name ->
                FilterChip(
                    selected = i == state.value.fontFamilyIndex,
                    onClick = { setFont(i) },
                    label = { Text(name) },
                    trailingIcon = if (isImported(name)) {
                        {
                            IconButton(onClick = { deleteFont(name) }, modifier = Modifier.size(20.dp)) {
                                Icon(Icons.Filled.Close, contentDescription = "删除字体 $name", modifier = Modifier.size(14.dp))
                            }
                        }
                    } else null,
                )
            }
            TextButton(onClick = {
                fontPickerLauncher.launch(arrayOf("font/ttf", "font/otf", "application/x-font-ttf", "application/octet-stream"))
            }) { Text("导入字体", color = PeltariaPalette.Brand) }
        }
        Button(
            onClick = { viewModel.print(printer) },
            enabled = state.value.preview != null && !state.value.printing,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = PeltariaPalette.Brand, contentColor = PeltariaPalette.OnBrand),
        ) { Text(if (state.value.printing) "打印中…" else "打印") }
    }
}
