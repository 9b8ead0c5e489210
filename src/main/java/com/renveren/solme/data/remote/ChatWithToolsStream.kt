package com.renveren.solme.data.remote

import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlin.jvm.internal.Ref

/**
 * Zero counts as "not reported", so a counter that never got above 0 shows up as null in Done.
 */
private fun Ref.IntRef.positiveOrNull(): Int? = element.takeIf { it > 0 }

private fun roundCollector(
    done: Ref.BooleanRef,
    thinking: Ref.ObjectRef<String>,
    collector: FlowCollector<StreamEvent>,
    text: Ref.ObjectRef<String>,
    toolCalls: Ref.ObjectRef<List<UnifiedToolCall>?>,
    promptTokens: Ref.IntRef,
    completionTokens: Ref.IntRef,
    cacheReadTokens: Ref.IntRef,
    cacheWriteTokens: Ref.IntRef,
    reasoningTokens: Ref.IntRef,
    firstTokenMs: Ref.ObjectRef<Int?>,
    totalMs: Ref.ObjectRef<Int?>,
): FlowCollector<StreamChunk> = FlowCollector { chunk ->
    when (chunk) {
        is StreamChunk.Text -> {
            // Appending to text keeps the round's whole answer for the assistant message, while
            // each piece is still emitted as it arrives.
            text.element += chunk.text
            collector.emit(StreamEvent.TextChunk(chunk.text))
        }
        is StreamChunk.Thinking -> {
            thinking.element += chunk.text
            collector.emit(StreamEvent.ThinkingChunk(chunk.text))
        }
        is StreamChunk.ToolCalls -> toolCalls.element = chunk.calls
        is StreamChunk.Done -> {
            // Counts are assigned, not added, so a later Done replaces the earlier counts. After
            // the rounds they hold only the latest Done's usage.
            done.element = chunk.finished
            promptTokens.element = chunk.promptTokens ?: 0
            completionTokens.element = chunk.completionTokens ?: 0
            cacheReadTokens.element = chunk.cacheReadTokens ?: 0
            cacheWriteTokens.element = chunk.cacheWriteTokens ?: 0
            reasoningTokens.element = chunk.reasoningTokens ?: 0
            // Timing is taken only from a finished Done. An unfinished one leaves the previous
            // values in place.
            if (chunk.finished) {
                firstTokenMs.element = chunk.firstTokenMs
                totalMs.element = chunk.totalMs
            }
        }
        else -> Unit
    }
}

private fun finalCollector(
    collector: FlowCollector<StreamEvent>,
    promptTokens: Ref.IntRef,
    completionTokens: Ref.IntRef,
    cacheReadTokens: Ref.IntRef,
    cacheWriteTokens: Ref.IntRef,
    reasoningTokens: Ref.IntRef,
    firstTokenMs: Ref.ObjectRef<Int?>,
    totalMs: Ref.ObjectRef<Int?>,
): FlowCollector<StreamChunk> = FlowCollector { chunk ->
    when (chunk) {
        is StreamChunk.Done -> {
            // Unlike the round collector, this adds to the counters on top of what the rounds
            // left. Timing is still overwritten.
            promptTokens.element += chunk.promptTokens ?: 0
            completionTokens.element += chunk.completionTokens ?: 0
            cacheReadTokens.element += chunk.cacheReadTokens ?: 0
            cacheWriteTokens.element += chunk.cacheWriteTokens ?: 0
            reasoningTokens.element += chunk.reasoningTokens ?: 0
            firstTokenMs.element = chunk.firstTokenMs
            totalMs.element = chunk.totalMs
        }
        is StreamChunk.Text -> collector.emit(StreamEvent.TextChunk(chunk.text))
        is StreamChunk.Thinking -> collector.emit(StreamEvent.ThinkingChunk(chunk.text))
        else -> Unit
    }
}

/** Streams a chat with multi-round tool calling, then a final stream without tools. */
fun BaseLLMClient.chatWithToolsStream(
    messages: List<UnifiedMessage>,
    tools: List<UnifiedTool>,
    maxRounds: Int,
    conversationId: String,
    thinkingEnabled: Boolean,
    apiConfig: ApiConfig,
    executor: suspend (String, String) -> String,
    onToolCall: ((ToolCallInfo) -> Unit)?,
): Flow<StreamEvent> = flow {
    // All system messages are merged with blank lines between them. With none, the blank result
    // becomes null.
    val systemPrompt = messages.filter { it.role == "system" }.joinToString("\n\n") { it.content }.ifBlank { null }
    val conversationMessages = messages.filter { it.role != "system" }.toMutableList()
    val totalPromptTokens = Ref.IntRef()
    val totalCompletionTokens = Ref.IntRef()
    val totalCacheReadTokens = Ref.IntRef()
    val totalCacheWriteTokens = Ref.IntRef()
    val cumulativeReasoningTokens = Ref.IntRef()
    val firstTokenMs = Ref.ObjectRef<Int?>()
    val totalMs = Ref.ObjectRef<Int?>()
    val toolCallSignatureCounts = mutableMapOf<String, Int>()
    // Without tools there is a single round. A maxRounds of 0 or less skips the loop and goes
    // straight to the final stream.
    val effectiveMaxRounds = if (tools.isEmpty()) 1 else maxRounds
    // An empty tool list is sent as null, not as [].
    val effectiveTools: List<UnifiedTool>? = if (tools.isNotEmpty()) tools else null
    var loopWarningInjected = false

    fun doneEvent(finished: Boolean) = StreamEvent.Done(
        promptTokens = totalPromptTokens.positiveOrNull(),
        completionTokens = totalCompletionTokens.positiveOrNull(),
        cacheReadTokens = totalCacheReadTokens.positiveOrNull(),
        cacheWriteTokens = totalCacheWriteTokens.positiveOrNull(),
        reasoningTokens = cumulativeReasoningTokens.positiveOrNull(),
        firstTokenMs = firstTokenMs.element,
        totalMs = totalMs.element,
        finished = finished,
    )

    fun injectToolResult(call: UnifiedToolCall, result: String) {
        conversationMessages.add(
            UnifiedMessage(
                role = "tool",
                content = result,
                toolCallId = call.id,
            )
        )
    }

    roundLoop@ for (round in 1..effectiveMaxRounds) {
        SolmeLog.d("BaseLLMClient", "[$conversationId] stream round=$round messages=${conversationMessages.size}")

        val roundContent = Ref.ObjectRef<String>().apply { element = "" }
        val roundThinking = Ref.ObjectRef<String>().apply { element = "" }
        val calledToolsThisRound = Ref.ObjectRef<List<UnifiedToolCall>?>()
        val doneDuringRound = Ref.BooleanRef()

        try {
            sendStreamRequest(
                messages = conversationMessages.toList(),
                systemPrompt = systemPrompt,
                tools = effectiveTools,
                thinkingEnabled = thinkingEnabled,
                maxTokens = apiConfig.maxTokens,
                apiConfig = apiConfig,
                logTag = conversationId,
            ).collect(
                roundCollector(
                    done = doneDuringRound,
                    thinking = roundThinking,
                    collector = this,
                    text = roundContent,
                    toolCalls = calledToolsThisRound,
                    promptTokens = totalPromptTokens,
                    completionTokens = totalCompletionTokens,
                    cacheReadTokens = totalCacheReadTokens,
                    cacheWriteTokens = totalCacheWriteTokens,
                    reasoningTokens = cumulativeReasoningTokens,
                    firstTokenMs = firstTokenMs,
                    totalMs = totalMs,
                )
            )
        } catch (e: Exception) {
            // A failed round ends the flow with finished=false and no final stream.
            SolmeLog.e("BaseLLMClient", "[$conversationId] stream round=$round failed: ${e.message}", e)
            emit(doneEvent(false))
            return@flow
        }

        // No tool calls means this round was the answer. Done carries whatever finished flag the
        // stream reported.
        if (calledToolsThisRound.element.isNullOrEmpty()) {
            emit(doneEvent(doneDuringRound.element))
            return@flow
        }

        // A finished stream that also asked for tools ends here, and those tools are not run.
        if (doneDuringRound.element) {
            emit(doneEvent(true))
            return@flow
        }

        // Tool results refer to call.id, so the assistant message carrying those calls is added
        // before any result.
        conversationMessages.add(
            UnifiedMessage(
                role = "assistant",
                content = roundContent.element,
                thinkingContent = roundThinking.element.ifBlank { null },
                toolCalls = calledToolsThisRound.element,
            )
        )

        // Non-null is guaranteed by the check at 167.
        for (toolCall in calledToolsThisRound.element!!) {
            // Repeated calls with identical arguments: warn once from the 3rd, stop the rounds at the 5th.
            val signature = "${toolCall.name}:${md5(toolCall.arguments)}"
            val count = (toolCallSignatureCounts[signature] ?: 0) + 1
            toolCallSignatureCounts[signature] = count

            // Nulling the calls ends the round loop at 245, after compaction. Calls later in this
            // round get no result.
            if (count >= 5) {
                SolmeLog.w("BaseLLMClient", "[$conversationId] stream loop stop: ${toolCall.name} x$count")
                calledToolsThisRound.element = null
                break
            }

            // The warning is added at most once per stream, whichever tool first reaches 3.
            if (count >= 3 && !loopWarningInjected) {
                SolmeLog.w("BaseLLMClient", "[$conversationId] stream loop warning: ${toolCall.name} x$count")
                conversationMessages.add(
                    UnifiedMessage(
                        role = "system",
                        content = "你已经多次用相同参数调用了 ${toolCall.name}，结果没有变化。请基于已有信息直接回复用户，不要再重复调用。",
                    )
                )
                loopWarningInjected = true
            }

            emit(StreamEvent.ToolCallStart(toolCall))

            val startTime = System.currentTimeMillis()
            val toolResult = try {
                executor(toolCall.name, toolCall.arguments)
            } catch (e: Exception) {
                SolmeLog.e("BaseLLMClient", "[$conversationId] stream tool ${toolCall.name} failed", e)
                "Error: ${e.message ?: e.toString()}"
            }
            // Each tool call takes at least 500 ms.
            val elapsedMs = System.currentTimeMillis() - startTime
            if (elapsedMs < 500L) {
                delay(500L - elapsedMs)
            }

            val info = ToolCallInfo(
                toolName = toolCall.name,
                arguments = toolCall.arguments,
                result = toolResult,
                status = if (toolResult.startsWith("Error:")) {
                    ToolCallStatus.FAILED
                } else {
                    ToolCallStatus.SUCCESS
                },
            )
            // The callback runs before ToolCallEnd is emitted, and the result is appended to the
            // history after both.
            onToolCall?.invoke(info)
            emit(StreamEvent.ToolCallEnd(info))
            injectToolResult(toolCall, toolResult)
        }

        val compacted = compactToolResultsIfOverLimit(conversationMessages, apiConfig.contextWindow)
        // The history is replaced in place only when compaction returned a list that is not equal
        // to it.
        if (compacted != conversationMessages) {
            conversationMessages.clear()
            conversationMessages.addAll(compacted)
        }

        // Otherwise rounds continue until effectiveMaxRounds. A loop that runs out of rounds also
        // falls through to the final stream without tools.
        if (calledToolsThisRound.element == null) break@roundLoop
    }

    SolmeLog.w("BaseLLMClient", "[$conversationId] stream final no-tools stream")
    // A failed final stream is only logged. The Done below is still emitted.
    try {
        sendStreamRequest(
            messages = conversationMessages.toList(),
            systemPrompt = systemPrompt,
            tools = null,
            thinkingEnabled = thinkingEnabled,
            maxTokens = apiConfig.maxTokens,
            apiConfig = apiConfig,
            logTag = conversationId,
        ).collect(
            finalCollector(
                collector = this,
                promptTokens = totalPromptTokens,
                completionTokens = totalCompletionTokens,
                cacheReadTokens = totalCacheReadTokens,
                cacheWriteTokens = totalCacheWriteTokens,
                reasoningTokens = cumulativeReasoningTokens,
                firstTokenMs = firstTokenMs,
                totalMs = totalMs,
            )
        )
    } catch (e: Exception) {
        SolmeLog.e("BaseLLMClient", "[$conversationId] final stream failed: ${e.message}", e)
    }

    // The closing Done always reports finished=false.
    emit(doneEvent(false))
}
