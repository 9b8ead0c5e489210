/*
 * Stores the user's theme mode as an Int in the "app_settings" preferences and holds the system
 * night-mode flag as observable Compose state. SolmeTheme listens to the same key, so a call to
 * setMode restyles the UI with no other call needed. updateSystemDark must be fed configurations
 * from outside for SYSTEM mode to track the device.
 */
package com.renveren.solme.ui.theme

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ThemeManager {

    private const val PREFS_NAME = "app_settings"
    private const val KEY_THEME_MODE = "theme_mode"

    /**
     * Only updateSystemDark can write this. It starts false, so SYSTEM mode renders light until
     * the first update.
     */
    var systemDark by mutableStateOf(false)
        private set

    fun updateSystemDark(configuration: Configuration) {
        // Masks uiMode down to its night bits, so NIGHT_NO and NIGHT_UNDEFINED both give false.
        systemDark = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    fun getMode(context: Context): ThemeMode {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // When no value is stored yet, the mode falls back to LIGHT.
        return ThemeMode.fromStorageValue(prefs.getInt(KEY_THEME_MODE, ThemeMode.LIGHT.storageValue))
    }

    fun setMode(context: Context, mode: ThemeMode) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk asynchronously;
        // registered listeners are then notified of the change.
        prefs.edit().putInt(KEY_THEME_MODE, mode.storageValue).apply()
    }

    /**
     * The labels are Chinese for light, dark and follow-system.
     */
    fun modeDisplayName(mode: ThemeMode): String {
        return when (mode) {
            ThemeMode.LIGHT -> "浅色"
            ThemeMode.DARK -> "深色"
            ThemeMode.SYSTEM -> "跟随系统"
        }
    }
}
