/*
 * Renders the body of a bottom sheet for choosing a Bluetooth printer. Its inputs are State
 * holders supplied by the caller, so the Compose content recomposes as scan results, permission
 * status and adapter status change. Content lays out, top to bottom, a title row with a rescan
 * button, at most one warning banner, a card for the last-used device, and then either an empty
 * message or a scrolling list of paired and newly scanned devices. Connect actions go through
 * MainViewModel and then call onDismiss, while rename actions only write the caller-owned
 * aliasEditAddress and aliasInput states.
 */
package com.peltaria.printer.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peltaria.printer.MainViewModel
import com.peltaria.printer.R
import com.peltaria.printer.bt.BtDevice
import com.peltaria.printer.ui.theme.PeltariaPalette

/**
 * 设备选择器弹窗的 BottomSheet 内容
 */
class DevicePickerDialogSheetContent(
    private val lastId: String?,
    private val viewModel: MainViewModel,
    private val currentConnectedId: String?,
    private val onDismiss: () -> Unit,
    private val pairedDevices: State<List<BtDevice>>,
    private val scannedDevices: State<List<BtDevice>>,
    private val isScanning: State<Boolean>,
    private val needsPermission: State<Boolean>,
    private val onRequestPermission: () -> Unit,
    private val bluetoothEnabled: State<Boolean>,
    private val onEnableBluetooth: () -> Unit,
    private val aliasEditAddress: MutableState<String?>,
    private val aliasInput: MutableState<String>,
) {

        /**
         * Declared as a ColumnScope extension, so it can only be called inside a Column-like
         * scope. It reads each State's value during composition, which makes every change to those
         * states redraw this content.
         */
        @Composable
        fun ColumnScope.Content() {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.select_printer),
                        color = PeltariaPalette.TextPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Stopping before starting makes each tap restart discovery. The trailing
                    // lambda passed to startScan does nothing.
                    IconButton(onClick = { viewModel.stopScan(); viewModel.startScan {} }) {
                        ScanIcon(isScanning)
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Permission / Bluetooth banner
                if (needsPermission.value) {
                    // The permission banner takes precedence, so when permission is missing the
                    // Bluetooth-off banner stays hidden even if the adapter is off.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)),
                    ) {
                        PermissionCardContent(onRequestPermission)
                    }
                    Spacer(Modifier.height(12.dp))
                } else if (!bluetoothEnabled.value) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)),
                    ) {
                        BluetoothCardContent(onEnableBluetooth)
                    }
                    Spacer(Modifier.height(12.dp))
                }

                // Last device card
                if (lastId != null && bluetoothEnabled.value) {
                    // The label falls back from the user alias to the stored last device name to
                    // the raw id, so the card always has non-null text.
                    val lastName = viewModel.deviceAlias(lastId) ?: viewModel.lastDeviceName ?: lastId
                    val rssi = viewModel.deviceRssi(lastId)
                    // A null currentConnectedId never equals the non-null lastId, so the card is
                    // marked current only while that exact id is connected.
                    val isCurrent = currentConnectedId == lastId

                    // The connect callback connects, stops scanning and closes the sheet, in that
                    // order. The rename callback goes through aliasLastDevice so the input is
                    // prefilled.
                    LastDeviceCard(
                        lastName, lastId, rssi, isCurrent,
                        { viewModel.connectLastDevice(); viewModel.stopScan(); onDismiss() },
                        { aliasLastDevice(lastId, viewModel, aliasEditAddress, aliasInput) },
                    )

                    Spacer(Modifier.height(12.dp))
                }

                // Device list header + content
                if (pairedDevices.value.isEmpty() && scannedDevices.value.isEmpty() && !isScanning.value) {
                    // The empty message appears only when both lists are empty and no scan is
                    // running. While a scan is running with nothing found, the list branch is
                    // taken instead and ScanStatus is shown.
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(stringResource(R.string.no_devices), color = PeltariaPalette.TextSecondary)
                    }
                }
                else {
                    // The fixed 300.dp height keeps the list the same size whatever the number of
                    // items.
                    LazyColumn(modifier = Modifier.fillMaxWidth().height(300.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        val paired = pairedDevices.value
                        if (paired.isNotEmpty()) {
                            item { DevicePickerPairedHeader() }
                            items(paired.size, key = { "paired_${paired[it].address}" }) { idx ->
                                val d = paired[idx]
                                // This rename callback sets only the edit address and leaves
                                // aliasInput unchanged, unlike aliasLastDevice.
                                PairedDeviceItem(d, viewModel, currentConnectedId, onDismiss, { aliasEditAddress.value = d.address }, aliasInput)
                            }
                            item { DevicePickerFooter() }
                        }

                        val pairedAddrs = paired.map { it.address }.toSet()
                        // Drops devices flagged paired and any whose address already appears in
                        // the paired list. For example, paired [A] with scanned [A, B(paired), C]
                        // leaves [C].
                        val scanned = scannedDevices.value.filter { !it.paired && it.address !in pairedAddrs }
                        if (scanned.isNotEmpty()) {
                            item { DevicePickerScannedHeader() }
                            items(scanned.size, key = { "scan_${scanned[it].address}" }) { idx ->
                                ScannedDeviceItem(scanned[idx], viewModel, currentConnectedId, onDismiss, { aliasEditAddress.value = scanned[idx].address }, aliasInput)
                            }
                        } else {
                            // When nothing remains after filtering, the scan status row takes the
                            // place of the scanned section, whether or not a scan is running.
                            item { ScanStatus(isScanning) }
                        }
                    }
                }
            }
        }

    private fun aliasLastDevice(
        lastId: String,
        viewModel: MainViewModel,
        aliasEditAddress: MutableState<String?>,
        aliasInput: MutableState<String>,
    ) {
        // Marks lastId as the device being renamed and prefills the input with its current alias,
        // or an empty string if it has none. The parameters shadow the constructor properties of
        // the same names.
        aliasEditAddress.value = lastId
        aliasInput.value = viewModel.deviceAlias(lastId) ?: ""
    }
}
