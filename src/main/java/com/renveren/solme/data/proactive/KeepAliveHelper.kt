/*
 * Checks whether the app is exempt from battery optimization and notes makers whose systems add a
 * separate auto-start switch. It can also open the system screen for asking for the exemption.
 * getStatus only reads state, while requestIgnoreBatteryOptimizations only launches UI and never
 * reports the outcome.
 */
package com.renveren.solme.data.proactive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * 后台保活：读取电池优化豁免状态，并打开系统页面申请豁免。
 */
object KeepAliveHelper {

    /** 这些厂商的系统另有「自启动」开关，无法从应用内读取，需要用户自行打开。 */
    private val AUTO_START_MANUFACTURERS = setOf(
        "xiaomi", "redmi", "huawei", "honor", "oppo", "realme", "oneplus", "vivo", "iqoo", "meizu"
    )

    fun getStatus(context: Context): KeepAliveStatus {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // MANUFACTURER is lowercased before the set check, so "Xiaomi" matches "xiaomi".
        val manufacturer = Build.MANUFACTURER ?: ""
        return KeepAliveStatus(
            batteryOptimized = !pm.isIgnoringBatteryOptimizations(context.packageName),
            manufacturer = manufacturer,
            needAutoStart = manufacturer.lowercase() in AUTO_START_MANUFACTURERS,
        )
    }

    /**
     * 打开系统「忽略电池优化」对话框；系统不提供时退回电池优化列表页。
     */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // If the list page cannot open either, the error is swallowed, so callers never see an
            // exception.
            try {
                context.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
            }
        }
    }
}
