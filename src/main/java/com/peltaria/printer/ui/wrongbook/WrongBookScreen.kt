package com.peltaria.printer.ui.wrongbook

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltaria.printer.ui.theme.PeltariaPalette

/** 错题本：从相册选一张图片，裁剪后显示裁剪结果。 */
@Composable
fun WrongBookScreen() {
    val context = LocalContext.current
    var picked by remember { mutableStateOf<Bitmap?>(null) }
    var cropped by remember { mutableStateOf<Bitmap?>(null) }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        picked = uri?.let { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
    }

    picked?.let { source ->
        ImageCropper(
            bitmap = source,
            onCrop = { cropped = it; picked = null },
            onCancel = { picked = null },
        )
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("错题本", color = PeltariaPalette.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Button(
            onClick = { imagePicker.launch("image/*") },
            colors = ButtonDefaults.buttonColors(containerColor = PeltariaPalette.Brand, contentColor = PeltariaPalette.OnBrand),
        ) { Text("选择图片") }
        cropped?.let { Image(bitmap = it.asImageBitmap(), contentDescription = "裁剪结果") }
    }
}
