/*
 * Jumps the chat list to a quoted message by id and marks it through locatedMessageId for three
 * seconds. Before scrollToItem runs on chatScope, the target's mergedItems index is shifted by any
 * streaming or thinking placeholder row. If the id is not found, surrounding messages are
 * requested from viewModel and mergedItems is searched again after 400ms. locateJumpPending stays
 * true from that request until the retry misses or the highlight ends; the in-memory path leaves
 * it alone.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 引用消息定位跳转动作。
 *
 * 两条路径：
 *   1) 目标在当前消息列表中 → 直接 scrollToItem 滚动（计入流式/思考气泡占位）+ 高亮 3 秒
 *   2) 目标不在列表中 → loadMessagesAround 加载目标上下文，400ms 后再次查找并定位
 */
internal class LocateMessageAction(
    private val mergedItems: List<ChatListItem>,
    private val thinkingMode: Int,
    private val chatScope: CoroutineScope,
    private val conversationId: String?,
    private val viewModel: ChatViewModel,
    private val isStreaming: State<Boolean>,
    private val streamingContent: State<String>,
    private val streamingThinking: State<String>,
    private val isLoading: State<Boolean>,
    private val listState: LazyListState,
    private val atBottomLatch: MutableState<Boolean>,
    private val locatedMessageId: MutableState<String?>,
    private val locateJumpPending: MutableState<Boolean>,
) : (String) -> Unit {

    override fun invoke(targetId: String) {
        // Only MessageItem entries can match; a result of -1 selects the loading path.
        val mergedIndex = mergedItems.indexOfFirst {
            it is ChatListItem.MessageItem && it.message.id == targetId
        }
        if (mergedIndex >= 0) {
            // 流式气泡 / 思考气泡在列表中占用的额外位置
            var extraSlots = 0
            // At most one slot is added, since this condition needs isStreaming true and the next
            // needs it false; e.g. a message at index 5 while non-blank content streams scrolls to
            // item 6.
            if (isStreaming.value && (streamingContent.value.isNotBlank() || streamingThinking.value.isNotBlank())) extraSlots++
            if (isLoading.value && !isStreaming.value && thinkingMode == 1) extraSlots++

            chatScope.launch {
                listState.scrollToItem(mergedIndex + extraSlots)
                // Passes setLatch whether the list now sits at item 0, plus a log label.
                setLatch(atBottomLatch, listState.firstVisibleItemIndex == 0, "引用定位跳转 mergedIndex=$mergedIndex")
                setLocatedMessageId(targetId)
                delay(3000)
                setLocatedMessageId(null)
            }
        } else {
            // 不在当前内存中，加载目标上下文
            if (conversationId != null) {
                // Set before the load request, so the flag is already true while
                // loadMessagesAround runs.
                locateJumpPending.value = true
                viewModel.loadMessagesAround(conversationId, targetId)

                chatScope.launch {
                    delay(400)

                    val idx = mergedItems.indexOfFirst {
                        it is ChatListItem.MessageItem && it.message.id == targetId
                    }
                    // Clears the pending flag when the target is still missing, skipping scroll
                    // and highlight.
                    if (idx < 0) {
                        locateJumpPending.value = false
                        return@launch
                    }
                    // As in the in-memory path, placeholder slots are added here.
                    var extraSlots = 0
                    if (isStreaming.value && (streamingContent.value.isNotBlank() || streamingThinking.value.isNotBlank())) extraSlots++
                    if (isLoading.value && !isStreaming.value && thinkingMode == 1) extraSlots++
                    listState.scrollToItem(idx + extraSlots)
                    setLatch(atBottomLatch, listState.firstVisibleItemIndex == 0, "引用定位跳转 idx=$idx")
                    setLocatedMessageId(targetId)
                    delay(3000)
                    setLocatedMessageId(null)
                    // Cleared only once the highlight has ended.
                    locateJumpPending.value = false
                }
            }
        }
    }

    private fun setLocatedMessageId(id: String?) {
        locatedMessageId.value = id
    }
}
