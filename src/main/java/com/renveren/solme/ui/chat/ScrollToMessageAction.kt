package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * 引用定位（目标已在列表中）的协程体：跳到 mergedIndex + offset 并高亮 3 秒。
 */
@Suppress("FunctionName")
internal fun ScrollToMessageAction(
    listState: LazyListState,
    mergedIndex: Int,
    offset: Ref.IntRef,
    targetId: String,
    atBottomLatch: MutableState<Boolean>,
    locatedMessageId: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    locateAndHighlightMessage(listState, mergedIndex, offset, targetId, atBottomLatch, locatedMessageId, ::setLatch)
}

/**
 * 引用远跳（目标不在已加载的列表中）的协程体：等 loadMessagesAround 加载完后在 mergedItems 中查找并定位。
 * mergedItems 是聊天页持有的同一个可观察列表，加载后其内容已更新，因此能找到刚加载的目标。
 */
@Suppress("FunctionName")
internal fun LocateJumpAction(
    mergedItems: List<ChatListItem>,
    listState: LazyListState,
    targetId: String,
    atBottomLatch: MutableState<Boolean>,
    locatedMessageId: MutableState<String?>,
    locateJumpPending: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    locateMessageAfterDelay(mergedItems, listState, targetId, atBottomLatch, locatedMessageId, locateJumpPending, ::setLatch)
}
