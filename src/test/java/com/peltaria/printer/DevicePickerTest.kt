package com.peltaria.printer

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.peltaria.printer.data.DeviceAliasStore
import com.peltaria.printer.model.ConnState
import com.peltaria.printer.ui.home.DevicePickerDialogSheetContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DevicePickerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val viewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    private val printerA = "00:11:22:33:44:55"
    private val printerB = "66:77:88:99:AA:BB"

    @Before
    fun bluetoothOn() {
        shadowOf(adapter).setEnabled(true)
    }

    private fun grant() = shadowOf(app).grantPermissions(*MainViewModel.BT_PERMISSIONS)

    private fun device(address: String, name: String) =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    private fun bond(address: String, name: String) {
        val d = device(address, name)
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(d))
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        rule.waitForIdle()
    }

    private fun found(address: String, name: String, rssi: Int) = broadcast(
        Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, name))
            .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort()),
    )

    private fun openSheet() {
        rule.onNodeWithText("选择打印机").performClick()
        rule.waitForIdle()
    }

    private fun waitForStatus(state: ConnState) = rule.waitUntil(5_000) { viewModel.printerStatus.value.connState == state }

    @Test
    fun sheetListsBondedAndFoundDevices() {
        grant()
        bond(printerA, "Printer A")
        openSheet()
        assertTrue(adapter.isDiscovering)
        rule.onNodeWithText("扫描中…").assertIsDisplayed()
        found(printerB, "Printer B", -60)
        rule.onNodeWithText("Printer A").assertIsDisplayed()
        rule.onNodeWithText("Printer B").assertIsDisplayed()
        rule.onNodeWithText("-60 dBm").assertIsDisplayed()
        rule.screenshot(rule.onNodeWithText("Printer B"), "picker.png")
    }

    @Test
    fun sheetSaysNoDevicesWhenScanFindsNothing() {
        grant()
        openSheet()
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        rule.onNodeWithText("暂无设备").assertIsDisplayed()
        assertFalse(viewModel.isScanning.value)
    }

    @Test
    fun tappingDeviceConnectsAndRemembersIt() {
        grant()
        bond(printerA, "Printer A")
        openSheet()
        rule.onNodeWithText("Printer A").performClick()
        waitForStatus(ConnState.CONNECTED)
        assertEquals(printerA, viewModel.printerStatus.value.deviceId)
        assertFalse(adapter.isDiscovering)
        assertEquals(printerA, viewModel.getLastDeviceId())
        assertEquals("Printer A", viewModel.lastDeviceName)
        openSheet()
        // the last-device card and the paired row both say so
        assertEquals(2, rule.onAllNodesWithText("已连接").fetchSemanticsNodes().size)
    }

    @Test
    fun failingSocketLeavesPrinterNotConnected() {
        grant()
        bond(printerA, "Printer A")
        // the shadow hands out one socket; once closed, its connect() throws
        adapter.getRemoteDevice(printerA).createRfcommSocketToServiceRecord(UUID.randomUUID()).close()
        openSheet()
        rule.onNodeWithText("Printer A").performClick()
        waitForStatus(ConnState.DISCONNECTED)
        assertNull(viewModel.printerStatus.value.deviceId)
        assertNull(viewModel.getLastDeviceId())
        assertFalse(viewModel.write(byteArrayOf(0x0A)))
    }

    @Test
    fun aliasIsSavedTrimmedAndClearedWhenEmpty() {
        grant()
        bond(printerA, "Printer A")
        openSheet()
        rule.onNodeWithContentDescription("编辑别名").performClick()
        rule.onNode(hasSetTextAction()).assertTextEquals("Printer A").performTextReplacement("  前台  ")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("前台").assertIsDisplayed()
        assertEquals("前台", DeviceAliasStore.get(app, printerA))

        rule.onNodeWithContentDescription("编辑别名").performClick()
        rule.onNode(hasSetTextAction()).assertTextEquals("前台").performTextReplacement("   ")
        rule.onNodeWithText("保存").performClick()
        assertEquals(0, rule.onAllNodesWithText("前台").fetchSemanticsNodes().size)
        assertNull(DeviceAliasStore.get(app, printerA))
    }

    @Test
    fun permissionButtonAsksAndRechecks() {
        openSheet()
        rule.onNodeWithText("需要授予蓝牙权限").assertIsDisplayed()
        rule.onNodeWithText("打开设置授予权限").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(MainViewModel.BT_PERMISSIONS.toList(), request.requestedPermissions.toList())
        grant()
        rule.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        rule.waitForIdle()
        rule.onNodeWithText("扫描中…").assertIsDisplayed()
    }

    @Test
    fun bluetoothOffOpensSettingsAndSwitchingOnStartsScan() {
        grant()
        shadowOf(adapter).setEnabled(false)
        openSheet()
        rule.onNodeWithText("蓝牙未开启").assertIsDisplayed()
        rule.onNodeWithText("打开蓝牙设置").performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        shadowOf(adapter).setEnabled(true)
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        rule.onNodeWithText("扫描中…").assertIsDisplayed()
        assertTrue(adapter.isDiscovering)
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun sheetContentShowsPairedDevicesAndRescans() {
        grant()
        bond(printerA, "Printer A")
        val vm = viewModel
        vm.refreshPairedDevices()
        rule.activity.setContent {
            ModalBottomSheet(onDismissRequest = {}, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
                Column {
                    val content = DevicePickerDialogSheetContent(
                        lastId = null, viewModel = vm, currentConnectedId = null, onDismiss = {},
                        pairedDevices = vm.pairedDevices.collectAsState(),
                        scannedDevices = vm.scannedDevices.collectAsState(),
                        isScanning = vm.isScanning.collectAsState(),
                        needsPermission = vm.needsPermission.collectAsState(),
                        onRequestPermission = {},
                        bluetoothEnabled = vm.bluetoothEnabled.collectAsState(),
                        onEnableBluetooth = {},
                        aliasEditAddress = mutableStateOf(null),
                        aliasInput = mutableStateOf(""),
                    )
                    with(content) { Content() }
                }
            }
        }
        rule.onNodeWithText("已配对设备").assertIsDisplayed()
        rule.onNodeWithText("Printer A").assertIsDisplayed()
        assertFalse(adapter.isDiscovering)
        rule.onNodeWithContentDescription("重新扫描").performClick()
        assertTrue(adapter.isDiscovering)
        rule.onNodeWithText("扫描中…").assertIsDisplayed()
        found(printerB, "Printer B", -80)
        rule.onNodeWithText("附近设备").assertIsDisplayed()
        rule.onNodeWithText("-80 dBm").assertIsDisplayed()
    }
}
