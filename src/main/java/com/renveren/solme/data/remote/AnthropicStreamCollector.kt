/*
 * Reads an Anthropic server-sent-event stream line by line from a response body and re-emits its
 * events as StreamChunk values on the calling flow. Text and thinking deltas go out at once, while
 * tool_use blocks are built up per block index from start through deltas to stop and are emitted
 * together only when a message delta reports a tool_use stop reason. Token counts from
 * message_start are kept in local variables, may be overwritten by message_delta, and are summed
 * into one final done chunk at message_stop, which ends the loop. Unparseable lines are skipped,
 * cancellation is rethrown, and the reader and body are closed on every exit.
 */
package com.renveren.solme.data.remote

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody

/**
 * If the body ends without a message_stop event, the function returns without emitting any done
 * chunk.
 */
internal suspend fun FlowCollector<StreamChunk>.collectAnthropicStream(body: ResponseBody) {
    // Arguments of one tool_use block, collected from its partial_json fragments
    class ToolUseAcc(val id: String, val name: String, var inputJson: String)

    val reader = BufferedReader(InputStreamReader(body.byteStream()))
    // One Anthropic turn can hold several `tool_use` content blocks, each keyed by index; rebuilt
    // by folding `input_json_delta.partial_json` fragments in before emitting one combined chunk
    var refusalSeen = false
    // The four usage counters start at zero, and zero later means unknown: the final chunk turns
    // zero counts into null.
    var streamUsageInput = 0
    var streamUsageCacheRead = 0
    var streamUsageCacheCreation = 0
    var streamUsageOutput = 0
    // Holds only tool_use blocks that have started but not stopped; the entry is removed at
    // content_block_stop.
    val partialTools = mutableMapOf<Int, ToolUseAcc>()
    // Finished tool calls wait here until a tool_use stop reason flushes them; any other stop
    // reason leaves them unemitted.
    val completedTools = mutableListOf<UnifiedToolCall>()
    try {
        var line = reader.readLine()
        while (line != null) {
            try {
                val trimmed = line.trim()

                // Only data lines are parsed; event-name lines, blank lines and comments fall
                // through untouched.
                if (trimmed.startsWith("data: ")) {
                    val jsonStr = trimmed.removePrefix("data: ")
                    // A parse failure throws and is caught below, so that line is skipped and the
                    // loop moves on.
                    val event = StreamParser.gson.fromJson(jsonStr, AnthropicStreamEvent::class.java)

                    when (event.type) {
                        "message_start" -> {
                            val usage = event.message?.usage
                            if (usage != null) {
                                // Missing fields default to zero, replacing any earlier values.
                                streamUsageInput = usage.inputTokens ?: 0
                                streamUsageCacheRead = usage.cacheReadInputTokens ?: 0
                                streamUsageCacheCreation = usage.cacheCreationInputTokens ?: 0
                            }
                        }

                        "content_block_start" -> {
                            val block = event.contentBlock
                            // A tool_use block starts here (its args follow as partial_json deltas)
                            if (block?.type == "tool_use") {
                                // A tool_use start without an index is dropped, and a repeated
                                // index replaces the earlier accumulator.
                                event.index?.let { index ->
                                    partialTools[index] = ToolUseAcc(
                                        id = block.id ?: "",
                                        name = block.name ?: "",
                                        inputJson = ""
                                    )
                                }
                            }
                        }

                        "content_block_delta" -> {
                            val delta = event.delta
                            if (delta != null) {
                                when (delta.type) {
                                    "text_delta" -> {
                                        val text = delta.text
                                        if (text != null) emit(StreamChunk(textContent = text))
                                    }
                                    "thinking_delta" -> {
                                        val thinking = delta.thinking
                                        if (thinking != null) emit(StreamChunk(thinkingContent = thinking))
                                    }
                                    "input_json_delta" -> {
                                        val fragment = delta.partialJson
                                        if (fragment != null) {
                                            // Fragments whose index has no accumulator, such as
                                            // those for non-tool blocks, are discarded.
                                            event.index?.let { index ->
                                                partialTools[index]?.let { acc ->
                                                    acc.inputJson += fragment
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        "content_block_stop" -> {
                            // A tool_use block is now complete: finalize its accumulated input
                            event.index?.let { index ->
                                partialTools.remove(index)?.let { acc ->
                                    completedTools += UnifiedToolCall(
                                        id = acc.id,
                                        name = acc.name,
                                        arguments = acc.inputJson
                                    )
                                }
                            }
                        }

                        "message_delta" -> {
                            val usage = event.usage
                            if (usage != null) {
                                // Output tokens fall back to zero when absent, while the
                                // input-side counts change only when the delta carries them.
                                streamUsageOutput = usage.outputTokens ?: 0
                                usage.inputTokens?.let { streamUsageInput = it }
                                usage.cacheReadInputTokens?.let { streamUsageCacheRead = it }
                                usage.cacheCreationInputTokens?.let { streamUsageCacheCreation = it }
                            }
                            when (event.delta?.stopReason) {
                                "refusal" -> refusalSeen = true
                                "tool_use" -> {
                                    // Flush the combined toolCalls once, for the whole turn
                                    if (completedTools.isNotEmpty()) {
                                        emit(StreamChunk(toolCalls = completedTools.toList()))
                                        completedTools.clear()
                                    }
                                }
                            }
                        }

                        "message_stop" -> {
                            // Example: input 10, cache read 200, cache creation 5 and output 40
                            // give inputTotal 215, totalTokens 255 and cachedTokens 200; with all
                            // four at zero every count is null.
                            val inputTotal = streamUsageInput + streamUsageCacheRead + streamUsageCacheCreation
                            val totalTokens = if (inputTotal > 0 || streamUsageOutput > 0) {
                                inputTotal + streamUsageOutput
                            } else null

                            emit(
                                StreamChunk(
                                    isDone = true,
                                    totalTokens = totalTokens,
                                    inputTokens = inputTotal.takeIf { it > 0 },
                                    outputTokens = streamUsageOutput.takeIf { it > 0 },
                                    cachedTokens = streamUsageCacheRead.takeIf { it > 0 },
                                    contentFiltered = refusalSeen
                                )
                            )
                            // Leaves the read loop at once, so any lines after message_stop are
                            // never read; the finally block still closes everything.
                            break
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that the generic catch below does not swallow coroutine cancellation
                // and keep reading.
                throw e
            } catch (_: Exception) {
                // Skip malformed data
            }
            // Advances even after a skipped line; null at end of stream ends the loop.
            line = reader.readLine()
        }
    } finally {
        // Runs on normal end, break, cancellation or read failure, closing both the reader and the
        // response body.
        reader.close()
        body.close()
    }
}
