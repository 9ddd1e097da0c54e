package com.peltaria.printer.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** 设备别名：按蓝牙地址保存在 SharedPreferences 中。 */
object DeviceAliasStore {
    private const val PREFS = "device_alias"

    // Bumped on every write. Reads go through it, so a composable that shows an alias recomposes
    // after a save or a removal.
    private var changes by mutableIntStateOf(0)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(context: Context, address: String): String? =
        changes.let { prefs(context).getString(address, null) }

    fun set(context: Context, address: String, alias: String) {
        prefs(context).edit().putString(address, alias).apply()
        changes++
    }

    fun remove(context: Context, address: String) {
        prefs(context).edit().remove(address).apply()
        changes++
    }
}
