package com.peltaria.printer.bt

/** 一台蓝牙设备：已配对的来自系统配对列表，其余来自扫描（带信号强度）。 */
data class BtDevice(
    val name: String,
    val address: String,
    val rssi: Int? = null,
    val paired: Boolean = false,
)
