package com.renveren.solme.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Hides the "saved" indicator after a short delay.
 */
internal suspend fun hideSavedIndicatorAfterDelay(showSaved: MutableState<Boolean>) {
    // If the calling coroutine is cancelled during the wait, the indicator stays shown.
    delay(1500)
    showSaved.value = false
}
