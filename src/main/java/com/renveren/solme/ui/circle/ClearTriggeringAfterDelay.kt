/*
 * Resets the flag after three seconds; cancelling the wait leaves it unchanged.
 */
package com.renveren.solme.ui.circle

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun clearTriggeringAfterDelay(triggering: MutableState<Boolean>) {
    delay(3000)
    triggering.value = false
}
