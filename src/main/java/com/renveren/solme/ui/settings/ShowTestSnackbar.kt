/*
 * Shows a short snackbar with the given message on the supplied host state.
 */
package com.renveren.solme.ui.settings

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

private suspend fun showTestSnackbar(snackbarHostState: SnackbarHostState, message: String) {
    // showSnackbar suspends until the snackbar is dismissed or times out, so the calling coroutine
    // waits here.
    snackbarHostState.showSnackbar(
        message = message,
        duration = SnackbarDuration.Short
    )
}
