package com.renveren.solme.ui.settings

import android.content.Context
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ProactiveConfig

/**
 * Saves the complete ProactiveConfig through DataStore.saveProactiveConfig, the same store the
 * other save functions write.
 */
fun saveSettingsConfig(context: Context, newConfig: ProactiveConfig) {
    DataStore.saveProactiveConfig(context, newConfig)
}
