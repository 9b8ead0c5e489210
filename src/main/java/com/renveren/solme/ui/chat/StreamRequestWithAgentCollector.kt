/*
 * Gathers one agent-mode response stream into mutable references that the caller owns, so the
 * caller can read the thinking text, buffered segment, segment index, token counts and filter flag
 * once the flow ends. Thinking and text deltas update the view model's live streaming state. Each
 * tool call start saves the buffered text as an assistant message and clears the buffer. Done
 * copies the token counts and, if the content was filtered, stops streaming and reports an error.
 * Events must be handled in stream order, because each text delta is appended to what earlier
 * deltas left.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.R
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.remote.StreamEvent
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Agent 模式流请求收集器。处理 Thinking/Text/ToolCallStart/ToolCallEnd/Done 事件，内部持有多个 mutable 引用。
 */
class StreamRequestWithAgentCollector(
    private val thinkingText: Ref.ObjectRef<String>,
    private val viewModel: ChatViewModel,
    private val currentSegment: Ref.ObjectRef<String>,
    private val segmentEnabled: Boolean,
    private val typingDelayEnabled: Boolean,
    private val typingDelayAdaptive: Boolean,
    private val typingDelayMs: Int,
    private val conversationId: String,
    private val segmentIndex: Ref.IntRef,
    private val firstSegmentContent: Ref.ObjectRef<String>,
    private val totalTokens: Ref.ObjectRef<Int?>,
    private val inputTokens: Ref.ObjectRef<Int?>,
    private val outputTokens: Ref.ObjectRef<Int?>,
    private val thinkingTokens: Ref.ObjectRef<Int?>,
    private val cachedTokens: Ref.ObjectRef<Int?>,
    private val lastInputTokens: Ref.ObjectRef<Int?>,
    private val lastCachedTokens: Ref.ObjectRef<Int?>,
    private val agentFiltered: Ref.BooleanRef
) : FlowCollector<StreamEvent> {
    override suspend fun emit(event: StreamEvent) {
        when (event) {
            is StreamEvent.Thinking -> {
                // Thinking deltas are appended rather than replaced, and the whole text so far is
                // published to the view model.
                thinkingText.element = thinkingText.element + event.content
                viewModel.onThinkingDelta()
                viewModel._streamingThinking.value = thinkingText.element
            }
            is StreamEvent.Text -> {
                viewModel.onContentDelta()
                currentSegment.element = currentSegment.element + event.content
                // The split gets the whole buffered segment plus the current index, and returns
                // the part not yet emitted and the advanced index. The buffer is replaced by that
                // remainder, so text already split off is not shown again.
                val split = viewModel.processSegmentSplit(
                    currentSegment.element, segmentEnabled,
                    typingDelayEnabled, typingDelayAdaptive, typingDelayMs,
                    conversationId, thinkingText.element, segmentIndex.element
                )
                currentSegment.element = split.remaining
                segmentIndex.element = split.newIndex
                // Only a non-empty first segment overwrites the stored one, so later deltas that
                // split nothing keep the earlier value.
                if (split.firstSegment.isNotEmpty()) {
                    firstSegmentContent.element = split.firstSegment
                }
                viewModel._streamingContent.value = currentSegment.element
            }
            is StreamEvent.ToolCallStart -> {
                val textBefore = currentSegment.element.trim()
                // If only whitespace is buffered, no message is saved and the index and buffer
                // stay as they are.
                if (textBefore.isEmpty()) return@emit
                // Thinking text and its duration go only on a message flushed at index 0, and only
                // when the thinking is non-blank. Later flushed messages get null for both.
                val message = Message(
                    id = UUID.randomUUID().toString(),
                    conversationId = conversationId,
                    role = MessageRole.ASSISTANT,
                    content = textBefore,
                    thinkingContent = if (segmentIndex.element == 0 && thinkingText.element.isNotBlank()) thinkingText.element else null,
                    thinkingDurationMs = if (segmentIndex.element == 0 && thinkingText.element.isNotBlank()) viewModel.thinkingDurationMs() else null
                )
                viewModel.saveMessageToStore(message)
                // firstSegmentContent takes the flushed text only while still at index 0; the
                // index is then advanced past the flushed message.
                if (segmentIndex.element == 0) {
                    firstSegmentContent.element = textBefore
                }
                segmentIndex.element = segmentIndex.element + 1
                // The saved message is reloaded into the list and the live streaming text is
                // cleared, so the flushed text does not also stay visible as streaming content.
                viewModel.reloadMessagesDirectly(conversationId)
                currentSegment.element = ""
                viewModel._streamingContent.value = ""
                DataChangeNotifier.notifyConversationChanged(conversationId)
            }
            is StreamEvent.ToolCallEnd -> { }
            is StreamEvent.Done -> {
                // Token counts are overwritten, not summed, with whatever Done reports, including
                // null.
                totalTokens.element = event.totalTokens
                inputTokens.element = event.inputTokens
                outputTokens.element = event.outputTokens
                thinkingTokens.element = event.thinkingTokens
                cachedTokens.element = event.cachedTokens
                lastInputTokens.element = event.lastInputTokens
                lastCachedTokens.element = event.lastCachedTokens
                // On filtering, agentFiltered tells the caller how the run ended; loading,
                // streaming and live text are reset and the conversation is marked inactive.
                if (event.contentFiltered) {
                    agentFiltered.element = true
                    viewModel._isLoading.value = false
                    viewModel._isStreaming.value = false
                    viewModel._streamingContent.value = ""
                    viewModel._streamingThinking.value = ""
                    DataChangeNotifier.markConversationInactive(conversationId)
                    // The error shows the unsaved buffered text, or the literal "filtered" when it
                    // is blank; for example, a buffer of "  " gives "filtered".
                    viewModel._error.value = viewModel.context.getString(
                        R.string.chat_content_filtered,
                        currentSegment.element.ifBlank { "filtered" }
                    )
                    // The buffers are cleared only after the error text is built, because that
                    // text reads currentSegment.
                    currentSegment.element = ""
                    thinkingText.element = ""
                }
            }
        }
    }
}
