/*
 * Shows the web-search-cleared snackbar, then invokes onBack.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.renveren.solme.R

internal suspend fun showWebSearchClearedSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
    onBack: () -> Unit
) {
    snackbarHostState.showSnackbar(context.getString(R.string.web_search_cleared))
    // Runs only after showSnackbar returns, which happens once the snackbar is dismissed.
    onBack()
}
