/*
 * Turns one streamed reply into UI state by appending each chunk's thinking and answer text to Ref
 * cells shared with the creator. Answer text goes through the view model's segment splitter, which
 * returns the unsplit tail and the next segment index. The done chunk only records token usage.
 * When that chunk is flagged as filtered, the collector resets loading and streaming state and
 * shows an error instead.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.R
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.remote.StreamChunk

import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple (non-agent) 模式流请求收集器。
 * Collects streamed chunks into Ref cells shared with the creator, so token counts, remaining text
 * and segment index outlive collection.
 */
class StreamRequestCollector
/**
 * Every Ref parameter is written here and remains readable by the creator after collection ends;
 * the plain values only configure splitting and typing delay.
 */
internal constructor(
    private val totalTokens: kotlin.jvm.internal.Ref.ObjectRef<Int?>,
    private val inputTokens: kotlin.jvm.internal.Ref.ObjectRef<Int?>,
    private val outputTokens: kotlin.jvm.internal.Ref.ObjectRef<Int?>,
    private val thinkingTokens: kotlin.jvm.internal.Ref.ObjectRef<Int?>,
    private val cachedTokens: kotlin.jvm.internal.Ref.ObjectRef<Int?>,
    private val contentFiltered: kotlin.jvm.internal.Ref.BooleanRef,
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val currentSegment: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val thinkingText: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val segmentEnabled: Boolean,
    private val typingDelayEnabled: Boolean,
    private val typingDelayAdaptive: Boolean,
    private val typingDelayMs: Int,
    private val segmentIndex: kotlin.jvm.internal.Ref.IntRef,
    private val firstSegmentContent: kotlin.jvm.internal.Ref.ObjectRef<String>
) : FlowCollector<StreamChunk> {
    override suspend fun emit(chunk: StreamChunk) {
        // Any text in a done chunk is skipped because of the early return; only usage counts and
        // the filter flag are taken from it.
        if (chunk.isDone) {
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
                // The partial answer is passed into the error message, with "filtered" used when
                // nothing visible was received.
                val segDesc = currentSegment.element.ifBlank { "filtered" }
                viewModel._error.value = viewModel.context.getString(R.string.chat_content_filtered, segDesc)
                // Leaves the shared text cells empty, so a filtered reply leaves no partial answer
                // or thinking behind.
                currentSegment.element = ""
                thinkingText.element = ""
            }
            return
        }
        if (chunk.thinkingContent != null) {
            // Thinking is never split: it accumulates in full, and the whole text is republished
            // on each delta.
            thinkingText.element += chunk.thinkingContent
            viewModel.onThinkingDelta()
            viewModel._streamingThinking.value = thinkingText.element
        }
        if (chunk.textContent != null) {
            viewModel.onContentDelta()
            // Appended before splitting, so the splitter always sees the complete unsplit tail
            // rather than just the new fragment.
            currentSegment.element += chunk.textContent
            val result =
                viewModel.processSegmentSplit(
                    currentSegment.element,
                    segmentEnabled,
                    typingDelayEnabled,
                    typingDelayAdaptive,
                    typingDelayMs,
                    conversationId,
                    thinkingText.element,
                    segmentIndex.element
                )
            // Both results feed the next call, so segment numbering continues across chunks.
            currentSegment.element = result.remaining
            segmentIndex.element = result.newIndex
            // An empty result never overwrites a first segment that is already stored.
            if (result.firstSegment.isNotEmpty()) {
                firstSegmentContent.element = result.firstSegment
            }
            // Only the tail that has not yet been split is shown as live streaming text.
            viewModel._streamingContent.value = currentSegment.element
        }
    }
}
