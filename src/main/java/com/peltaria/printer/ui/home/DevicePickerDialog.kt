/*
 * Builds the Bluetooth printer picker as a bottom sheet. DevicePickerDialog collects the view
 * model's paired, scanned, scanning, Bluetooth, permission and printer-status flows, then shows
 * one of four things: a permission prompt, a Bluetooth-off prompt, an empty message, or a lazy
 * list of devices. The list rows come from LastDeviceCard and DeviceItem, which both use
 * SignalBars to show RSSI. Each row's edit button sets local editing state that opens AliasDialog,
 * and the confirmed text is either saved through the view model or passed to
 * DeviceAliasStore.remove. The smaller composables after AliasDialog are separate building blocks
 * for a caller that keeps its own alias text in a MutableState; they reuse DeviceItem or a shared
 * header or banner row.
 */
package com.peltaria.printer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltaria.printer.MainViewModel
import com.peltaria.printer.R
import com.peltaria.printer.bt.BtDevice
import com.peltaria.printer.data.DeviceAliasStore
import com.peltaria.printer.model.ConnState
import com.peltaria.printer.ui.theme.ONLINE
import com.peltaria.printer.ui.theme.PeltariaPalette
import com.peltaria.printer.ui.theme.WARNING

// 设备选择底部弹窗：列出已配对与扫描到的设备，可编辑设备别名。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicePickerDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    onRequestPermission: (() -> Unit)? = null,
    onOpenBluetooth: (() -> Unit)? = null,
) {
    val sheetState = rememberModalBottomSheetState()
    // Each collectAsState subscription recomposes the sheet whenever its view-model flow emits, so
    // the prompts, list and connected badge follow scanning and connection changes while the sheet
    // is open.
    val paired by viewModel.pairedDevices.collectAsState()
    val scanned by viewModel.scannedDevices.collectAsState()
    val scanning by viewModel.isScanning.collectAsState()
    val btOn by viewModel.bluetoothEnabled.collectAsState()
    val needsPerm by viewModel.needsPermission.collectAsState()
    val status by viewModel.printerStatus.collectAsState()
    // Read as a plain call on every recomposition; null means there is no last-device card, and no
    // row is highlighted as the last device.
    val lastDeviceId = viewModel.getLastDeviceId()
    // A device counts as connected only while connState is CONNECTED. In any other state this is
    // null, so no row shows the connected look even if status.deviceId still holds an address.
    val connectedAddress = if (status.connState == ConnState.CONNECTED) status.deviceId else null
    // Address whose alias is being edited. A non-null value makes AliasDialog appear at the end of
    // this function, and setting it back to null removes the dialog.
    var editingDevice by remember { mutableStateOf<String?>(null) }
    // Prefill text for AliasDialog. Each edit button writes it together with editingDevice, so the
    // dialog starts from that text when it composes.
    var editingAliasText by remember { mutableStateOf("") }
    // Needed only so an emptied alias can be passed to DeviceAliasStore.remove.
    val context = LocalContext.current

    // Keyed on Unit, so this runs once when the sheet enters composition and refreshes the
    // Bluetooth state and paired list before the user acts.
    LaunchedEffect(Unit) {
        viewModel.checkBluetoothState()
        viewModel.refreshPairedDevices()
    }

    // 蓝牙开启后自动开始扫描
    LaunchedEffect(btOn) {
        // The effect restarts each time btOn changes. Switching Bluetooth on while the sheet is
        // open therefore starts a scan with an empty completion callback, and switching it off
        // starts nothing here.
        if (btOn) viewModel.startScan { }
    }

    // A swipe or scrim tap stops the scan first and then notifies the caller. The connect paths
    // further down call onDismiss directly and do not go through this lambda.
    ModalBottomSheet(
        onDismissRequest = {
            viewModel.stopScan()
            onDismiss()
        },
        sheetState = sheetState,
        containerColor = PeltariaPalette.Surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = PeltariaLayout.PADDING_CARD, vertical = PeltariaLayout.PADDING_SECTION),
            verticalArrangement = Arrangement.spacedBy(PeltariaLayout.PADDING_CONTENT),
        ) {
            Text(
                text = "选择打印机",
                color = PeltariaPalette.TextPrimary,
                fontSize = PeltariaTypography.TITLE_SM,
                fontWeight = FontWeight.SemiBold,
            )

            // Branch order matters: the permission prompt wins even when Bluetooth is also off,
            // and the device list appears only when both checks pass.
            when {
                // 需要蓝牙权限
                needsPerm -> {
                    Column(
                        modifier = Modifier.padding(vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = "需要授予蓝牙权限",
                            color = WARNING,
                            fontSize = PeltariaTypography.BODY,
                        )
                        Spacer(Modifier.height(12.dp))
                        // onRequestPermission is optional; when it is null the button does
                        // nothing.
                        Button(
                            onClick = { onRequestPermission?.invoke() },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = PeltariaPalette.Brand,
                                contentColor = PeltariaPalette.OnBrand,
                            ),
                            shape = RoundedCornerShape(PeltariaLayout.RADIUS_CARD),
                        ) {
                            Text("打开设置授予权限", fontSize = PeltariaTypography.BODY_SM)
                        }
                    }
                }
                // 蓝牙未开启
                !btOn -> {
                    Column(
                        modifier = Modifier.padding(vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = "蓝牙未开启",
                            color = WARNING,
                            fontSize = PeltariaTypography.BODY,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Same pattern as the permission button: with a null onOpenBluetooth the
                        // tap is ignored.
                        Button(
                            onClick = { onOpenBluetooth?.invoke() },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = PeltariaPalette.Brand,
                                contentColor = PeltariaPalette.OnBrand,
                            ),
                            shape = RoundedCornerShape(PeltariaLayout.RADIUS_CARD),
                        ) {
                            Text("打开蓝牙设置", fontSize = PeltariaTypography.BODY_SM)
                        }
                    }
                }
                // 已配对 + 扫描中
                else -> {
                    val hasAnyDevice = paired.isNotEmpty() || scanned.isNotEmpty()
                    // The empty message appears only when both lists are empty and no scan is
                    // running. While a scan runs with nothing found yet, the list still renders so
                    // the 扫描中… row is visible. The last-device card lives inside the list, so it
                    // is hidden in the empty case even when lastDeviceId is set.
                    if (!hasAnyDevice && !scanning) {
                        Text(
                            text = "暂无设备",
                            color = PeltariaPalette.TextMuted,
                            fontSize = PeltariaTypography.BODY,
                            modifier = Modifier.padding(vertical = 32.dp),
                        )
                    } else {
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // 上次连接的设备
                            if (lastDeviceId != null) {
                                item {
                                    // The name falls back to the raw address when the last device
                                    // is not in the paired list, and an alias overrides either
                                    // choice. For example, an unpaired last device with alias 前台
                                    // shows 前台; without an alias it shows its address.
                                    val name = paired.find { it.address == lastDeviceId }?.name
                                        ?: lastDeviceId
                                    val alias = viewModel.deviceAlias(lastDeviceId)
                                    // A null value hides the signal column in LastDeviceCard.
                                    val rssi = viewModel.lastDeviceRssi
                                    val isConnectedLast = connectedAddress == lastDeviceId
                                    // Reconnect connects to the stored address and closes the
                                    // sheet at once, without waiting for the result. Editing
                                    // prefills the saved alias or an empty field, whereas the list
                                    // rows fall back to the device name.
                                    LastDeviceCard(
                                        name = alias ?: name,
                                        address = lastDeviceId,
                                        rssi = rssi,
                                        connected = isConnectedLast,
                                        onReconnect = {
                                            viewModel.connect(lastDeviceId)
                                            onDismiss()
                                        },
                                        onEditAlias = {
                                            editingDevice = lastDeviceId
                                            editingAliasText = alias ?: ""
                                        },
                                    )
                                }
                            }
                            // 已配对设备
                            if (paired.isNotEmpty()) {
                                // Paired rows pass rssi = null, so they never show signal
                                // strength. Items are keyed by address, and Compose requires keys
                                // to be unique within one LazyColumn.
                                items(paired, key = { it.address }) { device ->
                                    DeviceItem(
                                        device = device,
                                        rssi = null,
                                        highlighted = device.address == lastDeviceId,
                                        isConnected = connectedAddress == device.address,
                                        alias = viewModel.deviceAlias(device.address),
                                        onEditAlias = {
                                            editingDevice = device.address
                                            editingAliasText = viewModel.deviceAlias(device.address) ?: device.name
                                        },
                                        onClick = {
                                            viewModel.connect(device.address)
                                            onDismiss()
                                        },
                                    )
                                }
                            }
                            // 扫描设备（过滤已配对的）
                            val scannedUnique = scanned.filter { sd -> paired.none { it.address == sd.address } }
                            // The scanned list has already dropped every device whose address is
                            // in the paired list. Each device therefore appears once, and a
                            // scanned key cannot clash with a paired key for the same address.
                            if (scannedUnique.isNotEmpty()) {
                                // The divider is drawn only when both groups are non-empty, so it
                                // always sits between paired and scanned rows.
                                if (paired.isNotEmpty()) {
                                    item { HorizontalDivider(color = PeltariaPalette.Divider) }
                                }
                                // Scanned rows pass the device's own rssi, so they show the dBm
                                // value and bars.
                                items(scannedUnique, key = { it.address }) { device ->
                                    DeviceItem(
                                        device = device,
                                        rssi = device.rssi,
                                        highlighted = device.address == lastDeviceId,
                                        isConnected = connectedAddress == device.address,
                                        alias = viewModel.deviceAlias(device.address),
                                        onEditAlias = {
                                            editingDevice = device.address
                                            editingAliasText = viewModel.deviceAlias(device.address) ?: device.name
                                        },
                                        onClick = {
                                            viewModel.connect(device.address)
                                            onDismiss()
                                        },
                                    )
                                }
                            }
                            // 扫描中提示
                            if (scanning) {
                                // This trailing row keeps showing while scanning, below any
                                // devices already found.
                                item {
                                    Text(
                                        text = "扫描中…",
                                        color = PeltariaPalette.TextMuted,
                                        fontSize = PeltariaTypography.BODY_SM,
                                        modifier = Modifier.padding(vertical = 12.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 别名编辑弹窗：别名为空时删除已保存的别名
    editingDevice?.let { addr ->
        AliasDialog(
            initial = editingAliasText,
            onConfirm = { alias ->
                if (alias.isNotEmpty()) {
                    // A non-empty alias is saved through the view model. An empty one is passed to
                    // DeviceAliasStore.remove with the sheet's context; this includes input of
                    // only spaces, because AliasDialog trims it to "".
                    viewModel.setDeviceAlias(addr, alias)
                } else {
                    DeviceAliasStore.remove(context, addr)
                }
            },
            onDismiss = { editingDevice = null },
        )
    }
}

/**
 * Draws one device card. A tap anywhere on the card calls onClick, and the edit icon calls
 * onEditAlias. When isConnected is true, the icon circle and tint switch to the online color and a
 * 已连接 tag follows the name.
 */
@Composable
fun DeviceItem(
    device: BtDevice,
    rssi: Int?,
    highlighted: Boolean,
    isConnected: Boolean,
    alias: String?,
    onEditAlias: () -> Unit,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = PeltariaPalette.SurfaceSunken,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 蓝牙图标 - 当前已连接用在线色
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        if (isConnected) ONLINE.copy(alpha = 0.15f)
                        else PeltariaPalette.Brand.copy(alpha = 0.1f),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon tint and the circle behind it switch together, so the connected state
                // shows as a full-strength color on a faint tint of the same color.
                Icon(
                    imageVector = Icons.Default.Bluetooth,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (isConnected) ONLINE else PeltariaPalette.Brand,
                )
            }
            Spacer(Modifier.width(12.dp))
            // 名称 + MAC
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The alias wins over the Bluetooth name when one is set.
                    Text(
                        text = alias ?: device.name,
                        color = PeltariaPalette.TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    if (isConnected) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "已连接",
                            color = ONLINE,
                            fontSize = 11.sp,
                        )
                    }
                }
                // With an alias, the Bluetooth name moves to this secondary line; without one, the
                // address is shown here instead. For example, alias 前台 gives 前台 on top with the
                // device name below, while no alias gives the name on top with the address below.
                Text(
                    text = if (alias != null) device.name else device.address,
                    color = PeltariaPalette.TextSecondary,
                    fontSize = 11.sp,
                )
            }
            // 信号格（扫描发现时有）
            if (rssi != null) {
                Column(
                    horizontalAlignment = Alignment.End,
                ) {
                    // The cutoff is inclusive: -65 dBm uses the online color and -66 uses the
                    // warning color. The same value is the three-bar cutoff in SignalBars.
                    Text(
                        text = "$rssi dBm",
                        color = if (rssi >= -65) ONLINE else WARNING,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(2.dp))
                    SignalBars(rssi)
                }
            }
            // 别名编辑按钮
            IconButton(
                onClick = onEditAlias,
                modifier = Modifier.size(28.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "编辑别名",
                    modifier = Modifier.size(16.dp),
                    tint = PeltariaPalette.TextMuted,
                )
            }
        }
    }
}

/** 信号强度格（1~4 格，达到的格用品牌色） */
@Composable
private fun SignalBars(rssi: Int) {
    // RSSI ≥ -50 四格，≥ -65 三格，≥ -75 两格，其余一格
    val level = when {
        // Thresholds are checked from the top, so the first match wins. For example, -50 gives 4
        // bars, -60 gives 3, -70 gives 2 and -80 gives 1, and any value below -75 still lights one
        // bar.
        rssi >= -50 -> 4
        rssi >= -65 -> 3
        rssi >= -75 -> 2
        else -> 1
    }
    val activeColor = PeltariaPalette.Brand
    val inactiveColor = PeltariaPalette.SurfaceSunken
    // Bottom alignment makes the bars of different heights rise from a common baseline.
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        for (i in 1..4) {
            // Bar i is 4 + 3i dp tall, giving heights of 7, 10, 13 and 16 dp. Bars up to the level
            // use the brand color and the rest use the sunken surface color, so level 2 lights
            // only the 7 and 10 dp bars.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height((4 + i * 3).dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(if (i <= level) activeColor else inactiveColor),
            )
        }
    }
}

// ── 上次连接设备卡片 ──────────────────────────────────────
@Composable
fun LastDeviceCard(
    name: String,
    address: String,
    rssi: Int?,
    connected: Boolean,
    onReconnect: () -> Unit,
    onEditAlias: () -> Unit,
) {
    // The card tint follows the connection: a light online tint when connected, otherwise a
    // fainter brand tint.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (connected) ONLINE.copy(alpha = 0.12f)
            else PeltariaPalette.Brand.copy(alpha = 0.08f),
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 图标
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        if (connected) ONLINE
                        else PeltariaPalette.Brand,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is always white because the circle behind it is filled with a solid
                // online or brand color, unlike the pale circles in DeviceItem.
                Icon(
                    imageVector = Icons.Default.Bluetooth,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.width(12.dp))
            // 名称 + 地址
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "上次连接",
                    color = PeltariaPalette.TextSecondary,
                    fontSize = 11.sp,
                )
                // Limited to one line so a long name cannot push the address and buttons out of
                // place.
                Text(
                    text = name,
                    color = PeltariaPalette.TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                Text(
                    text = address,
                    color = PeltariaPalette.TextSecondary,
                    fontSize = 11.sp,
                )
            }
            // 信号格
            if (rssi != null) {
                // End padding separates the signal column from the edit button that follows.
                Column(
                    modifier = Modifier.padding(end = 12.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    Text(
                        text = "$rssi dBm",
                        color = if (rssi >= -65) ONLINE else WARNING,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(2.dp))
                    SignalBars(rssi)
                }
            }
            // 编辑按钮
            IconButton(
                onClick = onEditAlias,
                modifier = Modifier.size(28.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "编辑别名",
                    modifier = Modifier.size(16.dp),
                    tint = PeltariaPalette.TextMuted,
                )
            }
            // 重连 / 已连接 按钮
            Button(
                onClick = onReconnect,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (connected) ONLINE.copy(alpha = 0.2f) else PeltariaPalette.Brand,
                    contentColor = if (connected) ONLINE else Color.White,
                    disabledContainerColor = ONLINE.copy(alpha = 0.2f),
                    disabledContentColor = ONLINE,
                ),
                enabled = !connected,
            ) {
                // The button is disabled while connected. Its disabled colors are set to the same
                // online tint as the connected colors, so it reads 已连接 in the online color and
                // cannot be tapped to reconnect.
                Text(
                    text = if (connected) "已连接" else "重连",
                    fontSize = PeltariaTypography.CAPTION,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

// 别名编辑弹窗：确认时回传去掉首尾空白的输入并关闭
@Composable
private fun AliasDialog(
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember seeds input from initial only on the dialog's first composition. The caller removes
    // the dialog by clearing editingDevice, so each new opening starts again from the fresh
    // prefill.
    var input by remember { mutableStateOf(initial) }
    // Cancel and outside taps only call onDismiss, so they never reach onConfirm and leave the
    // stored alias unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onConfirm(input.trim())
                onDismiss()
            }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("设备别名") },
        text = {
            Column {
                Text(
                    text = "给这台设备起个名字，方便区分多台打印机",
                    color = PeltariaPalette.TextSecondary,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                // singleLine keeps the alias on one line, so pressing Enter cannot put a line
                // break into the saved value.
                BasicTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(PeltariaPalette.SurfaceSunken)
                        .padding(12.dp),
                    textStyle = androidx.compose.ui.text.TextStyle(
                        color = PeltariaPalette.TextPrimary,
                        fontSize = 15.sp,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(PeltariaPalette.Brand),
                )
            }
        },
    )
}

// ── DevicePickerDialogSheetContent 使用的小组件 ──────────────────────

/** 已配对设备行：点击连接并关闭弹窗；编辑按钮预填当前别名。 */
@Composable
fun PairedDeviceItem(
    device: BtDevice,
    viewModel: MainViewModel,
    currentConnectedId: String?,
    onDismiss: () -> Unit,
    onEditAlias: () -> Unit,
    aliasInput: MutableState<String>,
) = SheetDeviceItem(device, null, viewModel, currentConnectedId, onDismiss, onEditAlias, aliasInput)

/** 扫描到的设备行：同上，并显示信号强度。 */
@Composable
fun ScannedDeviceItem(
    device: BtDevice,
    viewModel: MainViewModel,
    currentConnectedId: String?,
    onDismiss: () -> Unit,
    onEditAlias: () -> Unit,
    aliasInput: MutableState<String>,
) = SheetDeviceItem(device, device.rssi, viewModel, currentConnectedId, onDismiss, onEditAlias, aliasInput)

/**
 * Shared body for PairedDeviceItem and ScannedDeviceItem, which differ only in passing null or the
 * device's rssi. It looks up the alias and last-device id itself. On edit, it writes the prefill
 * (the alias, or else the device name) into aliasInput before calling onEditAlias, so the caller's
 * dialog finds the value already set. A tap connects and dismisses, like the rows in the main
 * sheet.
 */
@Composable
private fun SheetDeviceItem(
    device: BtDevice,
    rssi: Int?,
    viewModel: MainViewModel,
    currentConnectedId: String?,
    onDismiss: () -> Unit,
    onEditAlias: () -> Unit,
    aliasInput: MutableState<String>,
) {
    // Captured at composition; the edit lambda below prefills from this captured value rather than
    // looking the alias up again.
    val alias = viewModel.deviceAlias(device.address)
    DeviceItem(
        device = device,
        rssi = rssi,
        highlighted = device.address == viewModel.getLastDeviceId(),
        isConnected = currentConnectedId == device.address,
        alias = alias,
        onEditAlias = {
            aliasInput.value = alias ?: device.name
            onEditAlias()
        },
        onClick = {
            viewModel.connect(device.address)
            onDismiss()
        },
    )
}

/**
 * Both headers share SectionHeader's caption styling, with a small top gap that separates each
 * group from the content above.
 */
@Composable
fun DevicePickerPairedHeader() = SectionHeader("已配对设备")

@Composable
fun DevicePickerScannedHeader() = SectionHeader("附近设备")

@Composable
private fun SectionHeader(text: String) {
    Text(
        text = text,
        color = PeltariaPalette.TextSecondary,
        fontSize = PeltariaTypography.CAPTION,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/** 已配对列表的结尾分隔线 */
@Composable
fun DevicePickerFooter() {
    // Vertical padding gives the divider the same spacing above and below.
    HorizontalDivider(color = PeltariaPalette.Divider, modifier = Modifier.padding(vertical = 4.dp))
}

/** 没有新设备时的扫描状态：扫描中…，或暂无设备。 */
@Composable
fun ScanStatus(isScanning: State<Boolean>) {
    // Reading isScanning.value inside the composable subscribes to it, so the text switches
    // between 扫描中… and the no_devices string resource whenever the state changes.
    Text(
        text = if (isScanning.value) "扫描中…" else stringResource(R.string.no_devices),
        color = PeltariaPalette.TextMuted,
        fontSize = PeltariaTypography.BODY_SM,
        modifier = Modifier.padding(vertical = 12.dp),
    )
}

/** 重新扫描按钮的图标：扫描中显示进度圈。 */
@Composable
fun ScanIcon(isScanning: State<Boolean>) {
    // While scanning, a 20 dp brand-colored progress ring replaces the refresh icon. Only the
    // refresh icon has a content description.
    if (isScanning.value) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = PeltariaPalette.Brand, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.Refresh, contentDescription = "重新扫描", tint = PeltariaPalette.Brand)
    }
}

/**
 * Same texts as the permission prompt in the sheet, shown as a compact row instead.
 */
@Composable
fun PermissionCardContent(onClick: () -> Unit) = BannerContent("需要授予蓝牙权限", "打开设置授予权限", onClick)

/**
 * Same texts as the Bluetooth-off prompt in the sheet, shown as a compact row instead.
 */
@Composable
fun BluetoothCardContent(onClick: () -> Unit) = BannerContent("蓝牙未开启", "打开蓝牙设置", onClick)

@Composable
private fun BannerContent(message: String, action: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the message take all the remaining width, which pushes the action button
        // to the end of the row.
        Text(message, color = WARNING, fontSize = PeltariaTypography.BODY, modifier = Modifier.weight(1f))
        TextButton(onClick = onClick) { Text(action, color = PeltariaPalette.Brand, fontSize = PeltariaTypography.BODY_SM) }
    }
}
