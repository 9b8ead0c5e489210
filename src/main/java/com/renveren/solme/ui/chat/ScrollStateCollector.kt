/*
 * Receives scroll-state Booleans for the chat list. When false arrives while a user scroll is
 * pending, it calls settleAtBottomLatch with the list state, latch, pending flag and unread
 * counter.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renveren.solme.util.SolmeLog

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollStateCollector(
    private val listState: LazyListState,
    private val userScrollPending: MutableState<Boolean>,
    private val atBottomLatch: MutableState<Boolean>,
    private val unreadCount: MutableIntState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // 调试：滚动状态变化
        if (userScrollPending.value) {
            SolmeLog.d("ChatScroll", "滚动状态 → $value idx=${listState.firstVisibleItemIndex}")
        }

        if (!value && userScrollPending.value) {
            settleAtBottomLatch(listState, userScrollPending, atBottomLatch, unreadCount)
        }
    }
}
