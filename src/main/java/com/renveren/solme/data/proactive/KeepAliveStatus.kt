package com.renveren.solme.data.proactive

/**
 * Battery optimization and device-specific auto-start status.
 */
data class KeepAliveStatus(
    val batteryOptimized: Boolean,
    val manufacturer: String,
    val needAutoStart: Boolean,
)
