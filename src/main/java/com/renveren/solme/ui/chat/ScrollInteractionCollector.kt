/*
 * Reacts to drag gestures on the chat list. A press clears the at-bottom latch and marks a user
 * scroll as pending. On release or cancel, settleAtBottomLatch runs only if the list has stopped
 * moving and the pending flag is still set. ScrollStateCollector takes the same kind of latch,
 * pending flag and unread counter, and settles when its Boolean stream emits false while the flag
 * is set.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renveren.solme.util.SolmeLog

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollInteractionCollector(
    private val listState: LazyListState,
    private val atBottomLatch: MutableState<Boolean>,
    private val userScrollPending: MutableState<Boolean>,
    private val unreadCount: MutableIntState,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is DragInteraction.Start -> {
                SolmeLog.d("ChatScroll", "手势: 按下列表")
                atBottomLatch.setLatch(false, "手指按下")
                userScrollPending.value = true
            }
            is DragInteraction.Stop,
            is DragInteraction.Cancel,
            -> {
                SolmeLog.d("ChatScroll", "手势: 松手 isScrolling=${listState.isScrollInProgress} pending=${userScrollPending.value}")
                val isDown = listState.isScrollInProgress
                // A release during a fling skips settling here and leaves the pending flag true.
                if (!isDown) {
                    if (userScrollPending.value) {
                        settleAtBottomLatch(listState, userScrollPending, atBottomLatch, unreadCount)
                    }
                }
            }
            else -> {}
        }
    }
}
