/*
 * Fully expands a sheet after a short pause and swallows any failure, so callers need not handle
 * errors.
 */
package com.renveren.solme.ui.chat

import androidx.compose.material3.SheetState
import kotlinx.coroutines.delay

// dependencies
// - sheetState: expand
// - delay: kotlinx.coroutines
internal class ToolStatusSheetExpander(
    private val sheetState: SheetState
) {
    suspend operator fun invoke() {
        try {
            // Waits 120 ms first; an exception from this wait or from expand() is swallowed.
            delay(120)
            sheetState.expand()
        } catch (_: Exception) {
            // ignore
        }
    }
}
