package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 滚动到消息的回调（作为 onScrollToMessage 传给 MessageBubble）。
 *
 * 在 mergedItems 中查找目标消息：命中则在 chatScope 中滚动过去；
 * 未命中且有会话 ID 时，置 locateJumpPending=true，调 loadMessagesAround 加载目标附近的消息，
 * 再在 chatScope 中发起远跳定位。
 */
internal class ChatScrollToTarget(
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
    /**
     * If the target is not in the list and there is no conversation ID, this call does nothing.
     */
    override fun invoke(targetId: String) {
        // 找目标消息在 mergedItems 中的下标（命中检测）
        val targetMergedIdx = mergedItems.indexOfFirst { item ->
            item is ChatListItem.MessageItem && item.message.id == targetId
        }
        // The target is already loaded, so scroll straight to it. The second offset check needs
        // isStreaming to be false, so at most one check adds. The offset is therefore 0 or 1.
        if (targetMergedIdx >= 0) {
            // 流式中已有内容、或思考模式 1 下加载中时，偏移各加一
            val offset = Ref.IntRef()
            if (isStreaming.value &&
                (streamingContent.value.isNotBlank() ||
                    streamingThinking.value.isNotBlank())
            ) {
                offset.element += 1
            }
            if (isLoading.value && !isStreaming.value &&
                thinkingMode == 1
            ) {
                offset.element += 1
            }
            chatScope.launch(block = ScrollToMessageAction(listState, targetMergedIdx, offset, targetId, atBottomLatch, locatedMessageId))
        } else if (conversationId != null) {
            // The pending flag is set before the load request and the launch, so both run with the
            // jump already marked as pending.
            locateJumpPending.value = true
            viewModel.loadMessagesAround(conversationId, targetId)
            // mergedItems is the chat screen's observable list, updated in place when the load
            // above lands, so the delayed search sees the loaded target.
            chatScope.launch(block = LocateJumpAction(mergedItems, listState, targetId, atBottomLatch, locatedMessageId, locateJumpPending))
        }
    }
}
