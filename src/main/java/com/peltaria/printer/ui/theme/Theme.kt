package com.peltaria.printer.ui.theme

import androidx.compose.ui.graphics.Color

/** 应用配色：浅色底、品牌蓝，文字分三级深浅。 */
object PeltariaPalette {
    val Surface = Color(0xFFFFFFFF)
    val SurfaceSunken = Color(0xFFF1F3F6)
    val Brand = Color(0xFF2563EB)
    val OnBrand = Color(0xFFFFFFFF)
    val TextPrimary = Color(0xFF1F2329)
    val TextSecondary = Color(0xFF5C6370)
    val TextMuted = Color(0xFF8A919C)
    val Divider = Color(0xFFE3E6EA)
}

/** 在线 / 已连接、信号良好 */
val ONLINE = Color(0xFF16A34A)

/** 警告：权限缺失、蓝牙关闭、信号较弱 */
val WARNING = Color(0xFFD97706)
