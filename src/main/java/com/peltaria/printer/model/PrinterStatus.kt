package com.peltaria.printer.model

/** 打印机连接状态 */
enum class ConnState { DISCONNECTED, CONNECTING, CONNECTED }

/** 当前打印机：连接状态与设备地址（未连接时为 null）。 */
data class PrinterStatus(
    val connState: ConnState = ConnState.DISCONNECTED,
    val deviceId: String? = null,
)
