/*
 * Turns a stream of StreamChunk values into StreamEvent values on an outer flow while adding token
 * usage to refs owned by the caller. Each chunk before the end forwards its thinking and text
 * pieces. The final chunk, marked isDone, emits nothing and only adds its counts to the running
 * totals.
 */
package com.renveren.solme.data.remote

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ChatWithToolsStreamCollector(
    private val flow: FlowCollector<StreamEvent>,
    private val tokenAccumulator: Ref.IntRef,
    private val inputTokenAccumulator: Ref.IntRef,
    private val outputTokenAccumulator: Ref.IntRef,
    private val thinkingTokenAccumulator: Ref.IntRef,
    private val cachedTokenAccumulator: Ref.IntRef,
    private val lastRoundInput: Ref.ObjectRef<Int?>,
    private val lastRoundCached: Ref.ObjectRef<Int?>,
) : FlowCollector<StreamChunk> {

    override suspend fun emit(value: StreamChunk) {
        if (value.isDone) {
            value.totalTokens?.let { t -> tokenAccumulator.element += t }
            value.inputTokens?.let { t -> inputTokenAccumulator.element += t }
            value.outputTokens?.let { t -> outputTokenAccumulator.element += t }
            value.thinkingTokens?.let { t -> thinkingTokenAccumulator.element += t }
            value.cachedTokens?.let { t -> cachedTokenAccumulator.element += t }
            // Overwritten rather than summed, so only the latest round is kept: inputs of 100 then
            // 250 give a total of 350 but a last value of 250.
            value.inputTokens?.let { t -> lastRoundInput.element = t }
            value.cachedTokens?.let { t -> lastRoundCached.element = t }
            return
        }
        value.thinkingContent?.let { flow.emit(StreamEvent.Thinking(it)) }
        value.textContent?.let { flow.emit(StreamEvent.Text(it)) }
    }
}
