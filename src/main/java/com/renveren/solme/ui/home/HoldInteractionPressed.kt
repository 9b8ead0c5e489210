/*
 * Holds the pressed flag true until release; the finally block clears it even when the press is
 * cancelled and awaitRelease throws.
 */
package com.renveren.solme.ui.home

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

suspend fun PressGestureScope.holdInteractionPressed(
    interactionPressed: MutableState<Boolean>,
    offset: Offset
) {
    interactionPressed.value = true
    try {
        awaitRelease()
    } finally {
        interactionPressed.value = false
    }
}
