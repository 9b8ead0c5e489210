package com.renveren.solme.ui.chat

import com.renveren.solme.R
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.remote.StreamChunk
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple (non-agent) 模式流请求收集器。收到每个 chunk 后更新内容、处理分段与分隔，并写入 streamingContent。
 */
class StreamRequestCollector(
    private val totalTokens: Ref.ObjectRef<Int?>,
    private val inputTokens: Ref.ObjectRef<Int?>,
    private val outputTokens: Ref.ObjectRef<Int?>,
    private val thinkingTokens: Ref.ObjectRef<Int?>,
    private val cachedTokens: Ref.ObjectRef<Int?>,
    private val contentFiltered: Ref.BooleanRef,
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val currentSegment: Ref.ObjectRef<String>,
    private val thinkingText: Ref.ObjectRef<String>,
    private val segmentEnabled: Boolean,
    private val typingDelayEnabled: Boolean,
    private val typingDelayAdaptive: Boolean,
    private val typingDelayMs: Int,
    private val segmentIndex: Ref.IntRef,
    private val firstSegmentContent: Ref.ObjectRef<String>
) : FlowCollector<StreamChunk> {
    /**
     * Refs are shared with the caller, so state built here outlives each chunk and is read after
     * collection ends.
     */
    override suspend fun emit(chunk: StreamChunk) {
        when {
            chunk.isDone -> {
                // Token counts are overwritten, not summed; a done chunk that lacks a count leaves
                // it null.
                totalTokens.element = chunk.totalTokens
                inputTokens.element = chunk.inputTokens
                outputTokens.element = chunk.outputTokens
                thinkingTokens.element = chunk.thinkingTokens
                cachedTokens.element = chunk.cachedTokens
                if (chunk.contentFiltered) {
                    contentFiltered.element = true
                    viewModel._isLoading.value = false
                    viewModel._isStreaming.value = false
                    viewModel._streamingContent.value = ""
                    viewModel._streamingThinking.value = ""
                    DataChangeNotifier.markConversationInactive(conversationId)
                    // The message is built from the partial text before it is cleared below; blank
                    // text falls back to "filtered".
                    viewModel._error.value = viewModel.context.getString(
                        R.string.chat_content_filtered,
                        currentSegment.element.ifBlank { "filtered" }
                    )
                    currentSegment.element = ""
                    thinkingText.element = ""
                }
            }
            else -> {
                // Thinking is appended before text, so the split below sees the thinking from the
                // same chunk.
                chunk.thinkingContent?.let { delta ->
                    thinkingText.element = thinkingText.element + delta
                    viewModel.onThinkingDelta()
                    viewModel._streamingThinking.value = thinkingText.element
                }
                chunk.textContent?.let { delta ->
                    viewModel.onContentDelta()
                    currentSegment.element = currentSegment.element + delta
                    val split = viewModel.processSegmentSplit(
                        currentSegment.element, segmentEnabled,
                        typingDelayEnabled, typingDelayAdaptive, typingDelayMs,
                        conversationId, thinkingText.element, segmentIndex.element
                    )
                    // Only the unsplit tail stays pending, and only that tail is shown as
                    // streaming content.
                    currentSegment.element = split.remaining
                    segmentIndex.element = split.newIndex
                    // An empty firstSegment never overwrites a first segment captured earlier.
                    if (split.firstSegment.isNotEmpty()) {
                        firstSegmentContent.element = split.firstSegment
                    }
                    viewModel._streamingContent.value = currentSegment.element
                }
            }
        }
    }
}
