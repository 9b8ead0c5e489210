/*
 * Runs a chat that can call tools as one flow of StreamEvents. Each round sends the working
 * history with tools, and ToolRoundCollector fills per-round buffers and adds token usage to
 * shared refs; the requested tools are then run through executor and the assistant and tool
 * messages are appended. The stream ends with a Done when a round asks for no tools, is filtered
 * or fails. A loop stop on repeated identical calls, or using up every round, falls through to one
 * final request without tools, collected by ChatWithToolsStreamCollector, and then a closing Done.
 * Cancellation is always rethrown.
 */
package com.renveren.solme.data.remote

import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.jvm.internal.Ref

/**
 * A total of zero or less becomes null, so a provider that reports no usage yields null fields in
 * Done rather than 0.
 */
private fun Ref.IntRef.positiveOrNull(): Int? = element.takeIf { it > 0 }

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
    // System messages are taken out of the history and joined with a blank line between them, so
    // "A" and "B" become one prompt sent separately; with none, or only blank content, the prompt
    // is null.
    val systemPrompt = messages.filter { it.role == "system" }.joinToString("\n\n") { it.content }.ifBlank { null }
    // The working history that rounds extend with assistant, tool and warning messages, and that
    // compaction may replace.
    val conversationMessages = messages.filter { it.role != "system" }.toMutableList()
    // Summed over every round by ToolRoundCollector and ChatWithToolsStreamCollector.
    val totalTokens = Ref.IntRef()
    val totalInputTokens = Ref.IntRef()
    val totalOutputTokens = Ref.IntRef()
    val totalThinkingTokens = Ref.IntRef()
    val totalCachedTokens = Ref.IntRef()
    // The latest round that reported usage, for the context estimate.
    val lastRoundInput = Ref.ObjectRef<Int?>()
    val lastRoundCached = Ref.ObjectRef<Int?>()
    // Keyed by tool name plus an MD5 of the arguments, and kept across all rounds of this stream,
    // not reset per round.
    val toolCallSignatureCounts = mutableMapOf<String, Int>()
    // With no tools there is a single round sent with tools = null; a maxRounds of 0 or less skips
    // the loop and goes straight to the final request.
    val effectiveMaxRounds = if (tools.isEmpty()) 1 else maxRounds
    val effectiveTools: List<UnifiedTool>? = if (tools.isNotEmpty()) tools else null
    var loopWarningInjected = false

    // Totals go through positiveOrNull, while the last-round values are passed through unchanged
    // and may be null.
    fun doneEvent(filtered: Boolean) = StreamEvent.Done(
        totalTokens = totalTokens.positiveOrNull(),
        inputTokens = totalInputTokens.positiveOrNull(),
        outputTokens = totalOutputTokens.positiveOrNull(),
        thinkingTokens = totalThinkingTokens.positiveOrNull(),
        cachedTokens = totalCachedTokens.positiveOrNull(),
        lastInputTokens = lastRoundInput.element,
        lastCachedTokens = lastRoundCached.element,
        contentFiltered = filtered,
    )

    // The call id links each result to the assistant tool call it answers.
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

        // Fresh buffers for every round; content starts empty so the assistant message built below
        // never has null content.
        val roundContent = Ref.ObjectRef<String>().apply { element = "" }
        val roundThinking = Ref.ObjectRef<String>().apply { element = "" }
        val calledToolsThisRound = Ref.ObjectRef<List<UnifiedToolCall>>()
        val filteredDuringRound = Ref.BooleanRef()

        try {
            // toList sends a copy, so messages appended later in this round do not alter the list
            // handed to the request.
            sendStreamRequest(
                messages = conversationMessages.toList(),
                system = systemPrompt,
                tools = effectiveTools,
                thinkingEnabled = thinkingEnabled,
                maxTokens = apiConfig.maxTokens,
                apiConfig = apiConfig,
                conversationId = conversationId,
            ).collect(
                ToolRoundCollector(
                    textBuffer = roundContent,
                    thinkingBuffer = roundThinking,
                    roundToolCalls = calledToolsThisRound,
                    roundFiltered = filteredDuringRound,
                    downstream = this,
                    tokenAccumulator = totalTokens,
                    inputTokenAccumulator = totalInputTokens,
                    outputTokenAccumulator = totalOutputTokens,
                    thinkingTokenAccumulator = totalThinkingTokens,
                    cachedTokenAccumulator = totalCachedTokens,
                    lastRoundInput = lastRoundInput,
                    lastRoundCached = lastRoundCached,
                )
            )
        } catch (e: Exception) {
            // Rethrowing keeps a cancelled collection from being reported as a normal Done.
            if (e is CancellationException) throw e
            // A failed round ends the flow with a Done carrying the usage so far and no final
            // stream.
            SolmeLog.e("BaseLLMClient", "[$conversationId] stream round=$round failed: ${e.message}", e)
            emit(doneEvent(false))
            return@flow
        }

        // No tool calls means this round was the answer. Done carries whatever filter flag the
        // stream reported.
        if (calledToolsThisRound.element.isNullOrEmpty()) {
            emit(doneEvent(filteredDuringRound.element))
            return@flow
        }

        // A filtered stream that also asked for tools ends here, and those tools are not run.
        if (filteredDuringRound.element) {
            emit(doneEvent(true))
            return@flow
        }

        // The assistant turn that holds the tool calls is added before any tool result, and blank
        // thinking is stored as null.
        conversationMessages.add(
            UnifiedMessage(
                role = "assistant",
                content = roundContent.element,
                thinking = roundThinking.element.ifBlank { null },
                toolCalls = calledToolsThisRound.element,
            )
        )

        // Non-null is guaranteed by the isNullOrEmpty check above.
        var loopWarningTool: String? = null
        for (toolCall in calledToolsThisRound.element!!) {
            // Repeated calls with identical arguments: warn once from the 3rd, stop the rounds at the 5th.
            val signature = "${toolCall.name}:${md5(toolCall.arguments)}"
            val count = (toolCallSignatureCounts[signature] ?: 0) + 1
            toolCallSignatureCounts[signature] = count

            // Nulling the calls ends the round loop below, after compaction. This call and those
            // later in this round get a skipped result without being run.
            if (count >= 5) {
                SolmeLog.w("BaseLLMClient", "[$conversationId] stream loop stop: ${toolCall.name} x$count")
                val roundCalls = calledToolsThisRound.element!!
                // Skipping starts at the call that hit 5: for calls [a, b, c] with b at 5, a has
                // already run and b and c get the skip result. indexOf finds the first equal call
                // in the list.
                for (skipped in roundCalls.drop(roundCalls.indexOf(toolCall))) {
                    injectToolResult(skipped, "Error: skipped after repeated identical calls")
                }
                // Null is the signal read after compaction to leave the round loop.
                calledToolsThisRound.element = null
                break
            }

            // The warning is added at most once per stream, whichever tool first reaches 3, after
            // the round's tool results.
            if (count >= 3 && !loopWarningInjected) {
                SolmeLog.w("BaseLLMClient", "[$conversationId] stream loop warning: ${toolCall.name} x$count")
                loopWarningTool = toolCall.name
                loopWarningInjected = true
            }

            // ToolCallStart is emitted before the executor runs, and ToolCallEnd after it.
            emit(StreamEvent.ToolCallStart(toolCall))

            val startTime = System.currentTimeMillis()
            // An executor exception becomes an "Error:" string that is still added as the tool
            // result, so the model sees the failure.
            val toolResult = try {
                executor(toolCall.name, toolCall.arguments)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SolmeLog.e("BaseLLMClient", "[$conversationId] stream tool ${toolCall.name} failed", e)
                "Error: ${e.message ?: e.toString()}"
            }
            // Each tool call takes at least 500 ms.
            val elapsedMs = System.currentTimeMillis() - startTime
            // For example, a tool that returns in 120 ms is followed by a 380 ms delay; one that
            // takes 700 ms gets none.
            if (elapsedMs < 500L) {
                delay(500L - elapsedMs)
            }

            // Status depends only on the "Error:" prefix, so a tool whose own output starts that
            // way is also marked FAILED.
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
            // The callback runs before ToolCallEnd is emitted and before the result joins the
            // history.
            onToolCall?.invoke(info)
            emit(StreamEvent.ToolCallEnd(info))
            injectToolResult(toolCall, toolResult)
        }

        // The warning is a system message placed after all of this round's tool results, asking
        // the model to answer from what it has.
        loopWarningTool?.let { name ->
            conversationMessages.add(
                UnifiedMessage(
                    role = "system",
                    content = "你已经多次用相同参数调用了 $name，结果没有变化。请基于已有信息直接回复用户，不要再重复调用。",
                )
            )
        }

        // The history is replaced only when compaction returns a list that is not equal to the
        // current one.
        val compacted = compactToolResultsIfOverLimit(conversationMessages, apiConfig.contextWindow)
        if (compacted != conversationMessages) {
            conversationMessages.clear()
            conversationMessages.addAll(compacted)
        }

        // The loop is left after compaction, so the final request sees the compacted history.
        if (calledToolsThisRound.element == null) break@roundLoop
    }

    SolmeLog.w("BaseLLMClient", "[$conversationId] stream final no-tools stream")
    // Reached after a loop stop or after the last round; the request has no tools, so the model
    // must answer in text.
    try {
        sendStreamRequest(
            messages = conversationMessages.toList(),
            system = systemPrompt,
            tools = null,
            thinkingEnabled = thinkingEnabled,
            maxTokens = apiConfig.maxTokens,
            apiConfig = apiConfig,
            conversationId = conversationId,
        ).collect(
            ChatWithToolsStreamCollector(
                flow = this,
                tokenAccumulator = totalTokens,
                inputTokenAccumulator = totalInputTokens,
                outputTokenAccumulator = totalOutputTokens,
                thinkingTokenAccumulator = totalThinkingTokens,
                cachedTokenAccumulator = totalCachedTokens,
                lastRoundInput = lastRoundInput,
                lastRoundCached = lastRoundCached,
            )
        )
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // A failure here is only logged; partial output already emitted stays, and the closing
        // Done still follows with the usage so far.
        SolmeLog.e("BaseLLMClient", "[$conversationId] final stream failed: ${e.message}", e)
    }

    // The closing Done never reports a filter: ChatWithToolsStreamCollector does not track it.
    emit(doneEvent(false))
}
