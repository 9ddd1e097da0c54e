package com.peltaria.printer

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.peltaria.printer.ui.home.DevicePickerDialog
import com.peltaria.printer.ui.mdprint.MarkdownPrintScreen
import com.peltaria.printer.ui.mdprint.MarkdownPrintViewModel
import com.peltaria.printer.ui.theme.PeltariaPalette
import com.peltaria.printer.ui.wrongbook.WrongBookScreen

/** 入口：首页三项——选择打印机、Markdown 打印、错题本。 */
class MainActivity : ComponentActivity() {
    // A factory of this activity's own application: the shared AndroidViewModelFactory keeps the
    // first application it was given.
    private val mainViewModel: MainViewModel by viewModels { AndroidViewModelFactory(application) }
    private val markdownPrintViewModel: MarkdownPrintViewModel by viewModels { AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                var screen by rememberSaveable { mutableStateOf(HOME) }
                var showPicker by rememberSaveable { mutableStateOf(false) }
                val permissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) {
                    mainViewModel.checkBluetoothState()
                    mainViewModel.refreshPairedDevices()
                    mainViewModel.startScan { }
                }
                BackHandler(enabled = screen != HOME) { screen = HOME }

                Box(Modifier.fillMaxSize().background(PeltariaPalette.Surface)) {
                    when (screen) {
                        MARKDOWN -> MarkdownPrintScreen(markdownPrintViewModel, mainViewModel)
                        WRONG_BOOK -> WrongBookScreen()
                        else -> Column(
                            modifier = Modifier.fillMaxSize().padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Text(
                                stringResource(R.string.app_name),
                                color = PeltariaPalette.TextPrimary,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            HomeEntry(stringResource(R.string.select_printer)) { showPicker = true }
                            HomeEntry("Markdown 打印") { screen = MARKDOWN }
                            HomeEntry("错题本") { screen = WRONG_BOOK }
                        }
                    }
                }
                if (showPicker) {
                    DevicePickerDialog(
                        viewModel = mainViewModel,
                        onDismiss = { showPicker = false },
                        onRequestPermission = { permissionLauncher.launch(MainViewModel.BT_PERMISSIONS) },
                        onOpenBluetooth = { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
                    )
                }
            }
        }
    }

    private companion object {
        const val HOME = "home"
        const val MARKDOWN = "markdown"
        const val WRONG_BOOK = "wrongbook"
    }
}

@Composable
private fun HomeEntry(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = PeltariaPalette.Brand, contentColor = PeltariaPalette.OnBrand),
    ) { Text(label, modifier = Modifier.padding(vertical = 6.dp), fontSize = 16.sp) }
}
