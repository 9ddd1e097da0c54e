package com.peltaria.printer

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.peltaria.printer.bt.BtDevice
import com.peltaria.printer.data.DeviceAliasStore
import com.peltaria.printer.model.ConnState
import com.peltaria.printer.model.PrinterStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.UUID

/** 蓝牙状态、配对与扫描到的设备、打印机连接，以及上次连接的设备。 */
@SuppressLint("MissingPermission") // every Bluetooth call runs only after hasPermissions()
class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val adapter: BluetoothAdapter? = app.getSystemService(BluetoothManager::class.java)?.adapter
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _pairedDevices = MutableStateFlow<List<BtDevice>>(emptyList())
    val pairedDevices: StateFlow<List<BtDevice>> = _pairedDevices
    private val _scannedDevices = MutableStateFlow<List<BtDevice>>(emptyList())
    val scannedDevices: StateFlow<List<BtDevice>> = _scannedDevices
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning
    private val _bluetoothEnabled = MutableStateFlow(false)
    val bluetoothEnabled: StateFlow<Boolean> = _bluetoothEnabled
    private val _needsPermission = MutableStateFlow(false)
    val needsPermission: StateFlow<Boolean> = _needsPermission
    private val _printerStatus = MutableStateFlow(PrinterStatus())
    val printerStatus: StateFlow<PrinterStatus> = _printerStatus

    @Volatile private var socket: BluetoothSocket? = null
    private var onScanDone: (() -> Unit)? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device = IntentCompat.getParcelableExtra(
                        intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java,
                    ) ?: return
                    val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                    val found = device.toBtDevice(if (rssi == Short.MIN_VALUE) null else rssi.toInt())
                    // A device seen again replaces its earlier entry, so the newest RSSI shows.
                    _scannedDevices.value = _scannedDevices.value.filter { it.address != found.address } + found
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> finishScan()
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    checkBluetoothState()
                    refreshPairedDevices()
                }
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        checkBluetoothState()
    }

    val lastDeviceName: String? get() = prefs.getString(KEY_LAST_NAME, null)
    val lastDeviceRssi: Int? get() = getLastDeviceId()?.let(::deviceRssi)

    fun getLastDeviceId(): String? = prefs.getString(KEY_LAST_ID, null)

    /** 最近一次扫描到该设备时的信号强度，未扫描到为 null。 */
    fun deviceRssi(id: String): Int? = _scannedDevices.value.find { it.address == id }?.rssi

    fun deviceAlias(id: String): String? = DeviceAliasStore.get(getApplication(), id)

    fun setDeviceAlias(address: String, alias: String) = DeviceAliasStore.set(getApplication(), address, alias)

    private fun hasPermissions() = BT_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(getApplication(), it) == PackageManager.PERMISSION_GRANTED
    }

    fun checkBluetoothState() {
        _needsPermission.value = !hasPermissions()
        _bluetoothEnabled.value = adapter?.isEnabled == true
    }

    fun refreshPairedDevices() {
        val adapter = adapter ?: return
        if (!hasPermissions()) return
        _pairedDevices.value = adapter.bondedDevices.orEmpty().map { it.toBtDevice(null) }
    }

    /** 经典蓝牙扫描；扫描结束（完成或被取消）时调用 [onDone]。 */
    fun startScan(onDone: () -> Unit) {
        val adapter = adapter ?: return
        if (!hasPermissions() || !adapter.isEnabled) return
        if (adapter.isDiscovering) adapter.cancelDiscovery()
        _scannedDevices.value = emptyList()
        onScanDone = onDone
        _isScanning.value = adapter.startDiscovery()
    }

    fun stopScan() {
        if (hasPermissions()) adapter?.cancelDiscovery()
        finishScan()
    }

    private fun finishScan() {
        _isScanning.value = false
        onScanDone?.let { onScanDone = null; it() }
    }

    /** 通过 RFCOMM（SPP）连接打印机；成功后记为上次连接的设备。 */
    fun connect(address: String) {
        val adapter = adapter ?: return
        if (!hasPermissions()) return
        stopScan()
        _printerStatus.value = PrinterStatus(ConnState.CONNECTING, address)
        viewModelScope.launch(Dispatchers.IO) {
            val device = adapter.getRemoteDevice(address)
            try {
                socket?.close()
                socket = null
                val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
                s.connect()
                socket = s
                prefs.edit().putString(KEY_LAST_ID, address).putString(KEY_LAST_NAME, device.name ?: address).apply()
                _printerStatus.value = PrinterStatus(ConnState.CONNECTED, address)
            } catch (e: IOException) {
                _printerStatus.value = PrinterStatus()
            }
        }
    }

    fun connectLastDevice() {
        getLastDeviceId()?.let(::connect)
    }

    /** 向已连接的打印机写入数据；未连接或写入失败时返回 false，并断开连接。 */
    fun write(bytes: ByteArray): Boolean {
        val s = socket ?: return false
        return try {
            s.outputStream.write(bytes)
            s.outputStream.flush()
            true
        } catch (e: IOException) {
            runCatching { s.close() }
            socket = null
            _printerStatus.value = PrinterStatus()
            false
        }
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(receiver)
        runCatching { socket?.close() }
    }

    private fun BluetoothDevice.toBtDevice(rssi: Int?) = BtDevice(
        name = name ?: address,
        address = address,
        rssi = rssi,
        paired = bondState == BluetoothDevice.BOND_BONDED,
    )

    companion object {
        private const val PREFS = "printer"
        private const val KEY_LAST_ID = "last_device_id"
        private const val KEY_LAST_NAME = "last_device_name"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** 当前系统版本下蓝牙扫描与连接所需的运行时权限。 */
        val BT_PERMISSIONS: Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
    }
}
