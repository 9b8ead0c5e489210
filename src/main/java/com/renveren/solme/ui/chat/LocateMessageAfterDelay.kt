/*
 * Finds a quoted message by id after a 400 ms wait, scrolls to it, highlights it for three
 * seconds, then clears the pending-jump flag.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * 引用定位：
 * - 等待 400ms 后通过消息 id 在 mergedItems 中查找真实下标
 * - 以 listState.scrollToItem(realIdx) 跳转
 * - 3 秒后清除高亮标记与跳转挂起标志
 */
suspend fun locateMessageAfterDelay(
    mergedItems: List<com.renveren.solme.ui.chat.ChatListItem>,
    listState: LazyListState,
    targetId: String,
    atBottomLatch: MutableState<Boolean>,
    locatedMessageId: MutableState<String?>,
    locateJumpPending: MutableState<Boolean>,
    setLatch: (MutableState<Boolean>, Boolean, String) -> Unit
) {
    delay(400)

    // Only MessageItem entries whose message id equals targetId match, and the first match wins.
    val realIdx = mergedItems.indexOfFirst {
        it is ChatListItem.MessageItem && it.message.id == targetId
    }
    // When nothing matches, the pending flag is cleared at once and no scroll or highlight
    // happens.
    if (realIdx < 0) {
        locateJumpPending.value = false
        return
    }
    listState.scrollToItem(realIdx)
    setLatch(atBottomLatch, listState.firstVisibleItemIndex == 0, "引用定位跳转 idx=$realIdx")
    locatedMessageId.value = targetId
    delay(3_000)
    locatedMessageId.value = null
    locateJumpPending.value = false
}
