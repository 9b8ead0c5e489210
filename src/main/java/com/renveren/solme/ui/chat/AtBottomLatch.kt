package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renveren.solme.util.SolmeLog

/**
 * “贴底”锁存：列表为倒序布局，第 0 项在最底部。锁存为 true 时新消息到来自动滚到底部，
 * 为 false 时（用户上滑查看历史）只累计未读数。
 */
fun setLatch(latch: MutableState<Boolean>, value: Boolean, reason: String) {
    if (latch.value != value) {
        SolmeLog.d("ChatScroll", "贴底锁存 ${latch.value} → $value（$reason）")
    }
    latch.value = value
}

@JvmName("setLatchOn")
fun MutableState<Boolean>.setLatch(value: Boolean, reason: String) = setLatch(this, value, reason)

/**
 * 用户拖动结束（含惯性滑动停止）后重新判断是否贴底；贴底时清零未读数。
 */
internal fun settleAtBottomLatch(
    listState: LazyListState,
    userScrollPending: MutableState<Boolean>,
    atBottomLatch: MutableState<Boolean>,
    unreadCount: MutableIntState
) {
    userScrollPending.value = false
    val atBottom = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
    atBottomLatch.setLatch(atBottom, "手势结束 idx=${listState.firstVisibleItemIndex} offset=${listState.firstVisibleItemScrollOffset}")
    if (atBottom) unreadCount.intValue = 0
}
