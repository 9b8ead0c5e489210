/*
 * Scrolls a lazy list to a quoted message and highlights it for three seconds, reporting to
 * setLatch whether item 0 is first visible after the jump.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * 引用定位：跳转到 mergedIndex + extraSlots 处，并高亮目标消息 3 秒。
 */
suspend fun locateAndHighlightMessage(
    listState: LazyListState,
    mergedIndex: Int,
    extraSlots: Ref.IntRef,
    targetId: String,
    atBottomLatch: MutableState<Boolean>,
    locatedMessageId: MutableState<String?>,
    setLatch: (MutableState<Boolean>, Boolean, String) -> Unit
) {
    // The target index is offset by extraSlots, e.g. mergedIndex 5 with element 2 scrolls to item
    // 7.
    listState.scrollToItem(mergedIndex + extraSlots.element)
    setLatch(atBottomLatch, listState.firstVisibleItemIndex == 0, "引用定位跳转 mergedIndex=$mergedIndex")
    locatedMessageId.value = targetId
    delay(3000)
    locatedMessageId.value = null
}
