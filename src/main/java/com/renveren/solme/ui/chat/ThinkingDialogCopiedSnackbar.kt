/*
 * Shows a short snackbar confirming that something was copied to the clipboard, with its message
 * read from string resources on each call.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.renveren.solme.R

// dependencies
// - snackbarHostState: SnackbarHostState, Compose
// - R.string, Android resources
internal class ThinkingDialogCopiedSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context
) {
    /**
     * Suspends until the snackbar is dismissed or times out.
     */
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(
            message = context.getString(R.string.chat_copied_to_clipboard),
            duration = SnackbarDuration.Short
        )
    }
}
