package com.renveren.solme.data.remote

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Per-round stream collector: routes stream chunks (text, thinking,
 * tool_calls, done/usage) into LLM-independent buffers so they can be
 * forwarded to the final StreamEvent flow.
 *
 * Accumulates across all rounds: token counts (input/output/thinking/cached),
 * and last-round snapshots of input/cached.
 */
internal class ToolRoundCollector(
    private val textBuffer: Ref.ObjectRef<String>,
    private val thinkingBuffer: Ref.ObjectRef<String>,
    private val roundToolCalls: Ref.ObjectRef<List<UnifiedToolCall>>,
    private val roundFiltered: Ref.BooleanRef,
    private val downstream: FlowCollector<StreamEvent>,
    // Accumulated fields (summed across all rounds)
    private val tokenAccumulator: Ref.IntRef,
    private val inputTokenAccumulator: Ref.IntRef,
    private val outputTokenAccumulator: Ref.IntRef,
    private val thinkingTokenAccumulator: Ref.IntRef,
    private val cachedTokenAccumulator: Ref.IntRef,
    // Last-round snapshots (overwritten each round)
    private val lastRoundInput: Ref.ObjectRef<Int?>,
    private val lastRoundCached: Ref.ObjectRef<Int?>
) : FlowCollector<StreamChunk> {
    /**
     * The done chunk carries only usage and the filter flag; any text or tool calls on it are
     * ignored.
     */
    override suspend fun emit(chunk: StreamChunk) {
        when {
            chunk.isDone -> {
                // Missing counts are skipped, not treated as zero. The shared refs sum over every
                // round.
                chunk.totalTokens?.let { tokenAccumulator.element += it }
                chunk.inputTokens?.let { inputTokenAccumulator.element += it }
                chunk.outputTokens?.let { outputTokenAccumulator.element += it }
                chunk.thinkingTokens?.let { thinkingTokenAccumulator.element += it }
                chunk.cachedTokens?.let { cachedTokenAccumulator.element += it }
                // Snapshot from the LATEST round — best reflects current context
                chunk.inputTokens?.let { lastRoundInput.element = it }
                chunk.cachedTokens?.let { lastRoundCached.element = it }
                // This collector only sets the flag, never clears it.
                if (chunk.contentFiltered) roundFiltered.element = true
            }
            else -> {
                // Each piece is appended to its buffer before being emitted, so the buffer already
                // holds it when downstream sees the event. Thinking goes out before text from the
                // same chunk.
                chunk.thinkingContent?.let {
                    thinkingBuffer.element = thinkingBuffer.element + it
                    downstream.emit(StreamEvent.Thinking(it))
                }
                chunk.textContent?.let {
                    textBuffer.element = textBuffer.element + it
                    downstream.emit(StreamEvent.Text(it))
                }
                // Replaced, not appended: the last chunk with a non-null list decides the round's
                // tool calls.
                chunk.toolCalls?.let { roundToolCalls.element = it }
            }
        }
    }
}
