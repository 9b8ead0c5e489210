/*
 * Shows a snackbar saying whether the memory system is now on or off.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.renveren.solme.R

/**
 * 显示记忆系统启停提示
 */
suspend fun showSystemToggleSnackbar(snackbarHostState: SnackbarHostState, newValue: Boolean, context: Context) {
    // A newValue of true selects memory_system_on, and false selects memory_system_off.
    val message = context.getString(
        if (newValue) R.string.memory_system_on else R.string.memory_system_off
    )
    snackbarHostState.showSnackbar(message)
}
