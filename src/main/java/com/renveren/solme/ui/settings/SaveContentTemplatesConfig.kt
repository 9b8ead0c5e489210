package com.renveren.solme.ui.settings

import android.content.Context
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ProactiveConfig

/**
 * Saves the whole ProactiveConfig through DataStore.saveProactiveConfig, so the caller must pass
 * the full updated config.
 */
fun saveContentTemplatesConfig(context: Context, newConfig: ProactiveConfig) {
    DataStore.saveProactiveConfig(context, newConfig)
}
