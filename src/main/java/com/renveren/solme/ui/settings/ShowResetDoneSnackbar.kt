/*
 * Shows a snackbar with the localized reset-done text.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.renveren.solme.R

/**
 * 显示重置完成提示
 */
suspend fun showResetDoneSnackbar(snackbarHostState: SnackbarHostState, context: Context) {
    // Suspends until the snackbar is dismissed or times out, so the caller waits here.
    snackbarHostState.showSnackbar(
        context.getString(R.string.circle_settings_reset_done)
    )
}
