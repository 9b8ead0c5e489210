package com.renveren.solme.ui.settings

import android.content.Context
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ProactiveConfig

/**
 * Saves the send-rules edits by storing the entire ProactiveConfig through
 * DataStore.saveProactiveConfig, not just the changed fields.
 */
fun saveSendRulesConfig(context: Context, newConfig: ProactiveConfig) {
    DataStore.saveProactiveConfig(context, newConfig)
}
