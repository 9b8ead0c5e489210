package com.renveren.solme.ui.settings

import android.content.Context
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ProactiveConfig

/**
 * Writes the full ProactiveConfig with the same DataStore.saveProactiveConfig call that the other
 * settings save functions use.
 */
fun savePersonalityConfig(context: Context, newConfig: ProactiveConfig) {
    DataStore.saveProactiveConfig(context, newConfig)
}
