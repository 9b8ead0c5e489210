/*
 * Reads an OpenAI-style server-sent-event response body line by line and turns each "data: "
 * payload into StreamChunk emissions on a flow collector. Usage counts, the content-filter flag,
 * buffered reasoning text and partial tool calls are kept as local state across lines. Reasoning
 * and content deltas are emitted as they arrive, while tool calls are assembled per index and
 * emitted together once a "tool_calls" finish reason appears. A "[DONE]" line emits one closing
 * chunk with the totals, and the reader and body are closed however the loop ends.
 */
package com.renveren.solme.data.remote

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody

class OpenAIStreamCollector(private val body: ResponseBody) {
    suspend operator fun invoke(collector: FlowCollector<StreamChunk>) {
        val reader = BufferedReader(InputStreamReader(body.byteStream()))
        // Keyed by the tool call index from each delta, because an id, name and arguments can
        // arrive in fragments spread over many lines.
        val toolCallsInProgress = mutableMapOf<Int, ToolCallAcc>()
        var totalTokens: Int? = null
        var inputTokens: Int? = null
        var outputTokens: Int? = null
        var reasoningTokens: Int? = null
        var cachedInputTokens: Int? = null
        var contentFiltered = false
        // Reasoning text collected while no regular content has arrived yet
        val textBuffer = StringBuilder()
        // Carries the open <think> state from one content chunk to the next, so text after a
        // <think> in one line is still treated as reasoning in later lines.
        var thinking = false
        // Once any regular content arrives, reasoning stops being buffered and the [DONE] fallback
        // is skipped.
        var receivedContent = false
        try {
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                val l = line?.trim() ?: continue
                // Lines are trimmed first; anything without the "data: " prefix, such as blank
                // separators, is ignored.
                if (!l.startsWith("data: ")) continue
                val data = l.removePrefix("data: ")
                if (data == "[DONE]") {
                    // The answer may only have come through the reasoning field, terminated by end markers
                    if (!receivedContent && textBuffer.isNotEmpty() && textBuffer.contains("｜end")) {
                        // Strips every marker of the form <｜...｜>, so "Hi<｜end｜>" becomes "Hi".
                        val m = Regex("<｜[^>]*｜>").replace(textBuffer.toString(), "").trim()
                        if (m.isNotEmpty()) collector.emit(StreamChunk(textContent = m))
                    }
                    collector.emit(
                        StreamChunk(
                            isDone = true,
                            totalTokens = totalTokens,
                            inputTokens = inputTokens,
                            outputTokens = outputTokens,
                            thinkingTokens = reasoningTokens,
                            cachedTokens = cachedInputTokens,
                            contentFiltered = contentFiltered
                        )
                    )
                    // Reading stops here, so any lines after [DONE] are never consumed.
                    break
                }
                try {
                    // A payload that is not valid JSON is skipped and the loop moves to the next
                    // line.
                    val parsed = try { StreamParser.gson.fromJson(data, OpenAIStreamResponse::class.java) } catch (e: Exception) { continue }

                    parsed.usage?.let {
                        // Each usage object overwrites the earlier values, so the last one seen is
                        // what the done chunk reports.
                        totalTokens = it.totalTokens
                        inputTokens = it.promptTokens
                        // Output tokens exclude reasoning tokens: 120 completion tokens with 30
                        // reasoning tokens gives 90.
                        outputTokens = (it.completionTokens ?: 0) - (it.completionTokensDetails?.reasoningTokens ?: 0)
                        reasoningTokens = it.completionTokensDetails?.reasoningTokens
                        cachedInputTokens = it.promptTokensDetails?.cachedTokens
                    }
                    if (parsed.choices?.firstOrNull()?.finishReason == "content_filter") contentFiltered = true

                    val delta = parsed.choices?.firstOrNull()?.delta
                    if (delta != null) {
                        // The first non-null of the four reasoning fields wins; reasoning details
                        // that join to an empty string count as absent.
                        var reasoningViaField: String? = delta.reasoningContent ?: delta.reasoning
                            ?: delta.thinking
                            ?: delta.reasoningDetails?.joinToString("") { it.text ?: "" }?.ifEmpty { null }
                        var textChunk = delta.content
                        if (reasoningViaField != null) {
                            collector.emit(StreamChunk(thinkingContent = reasoningViaField, textContent = null))
                            if (!receivedContent) textBuffer.append(reasoningViaField)
                        }
                        textChunk?.let { chunk ->
                            receivedContent = true
                            var r = chunk
                            // Split <think>...</think> sections out of the regular content
                            while (r.isNotEmpty()) {
                                if (thinking) {
                                    val i = r.indexOf("</think>")
                                    // 8 is the length of "</think>". For "x</think>y", "x" goes
                                    // out as thinking, thinking turns false and "y" is handled as
                                    // text on the next pass.
                                    if (i >= 0) { val before = r.substring(0, i); if (before.isNotEmpty()) collector.emit(StreamChunk(thinkingContent = before, textContent = null)); r = r.substring(i + 8); thinking = false }
                                    else { if (r.isNotEmpty()) collector.emit(StreamChunk(thinkingContent = r, textContent = null)); r = "" }
                                } else {
                                    val i = r.indexOf("<think>")
                                    // 7 is the length of "<think>". For "a<think>b", "a" goes out
                                    // as text, then "b" as thinking.
                                    if (i >= 0) { val before = r.substring(0, i); if (before.isNotEmpty()) collector.emit(StreamChunk(thinkingContent = null, textContent = before)); r = r.substring(i + 7); thinking = true }
                                    else { if (r.isNotEmpty()) collector.emit(StreamChunk(thinkingContent = null, textContent = r)); r = "" }
                                }
                            }
                        }
                        delta.toolCalls?.let { tcs ->
                            for (tc in tcs) {
                                val acc = toolCallsInProgress[tc.index]
                                if (acc == null) {
                                    // The first fragment for an index creates the accumulator;
                                    // later ones fill in id or name when present and append
                                    // argument text.
                                    toolCallsInProgress[tc.index] = ToolCallAcc(tc.id, tc.function?.name, tc.function?.arguments.orEmpty())
                                } else {
                                    if (tc.id != null) acc.id = tc.id
                                    if (tc.function?.name != null) acc.name = tc.function.name
                                    if (tc.function?.arguments != null) acc.args += tc.function.arguments
                                }
                            }
                        }
                    }
                    if (parsed.choices?.firstOrNull()?.finishReason == "tool_calls") {
                        // Sorting by index keeps the emitted order stable; entries still lacking
                        // an id or name are dropped.
                        val calls = toolCallsInProgress.toSortedMap().values.mapNotNull { acc ->
                            val id = acc.id
                            val name = acc.name
                            if (id != null && name != null) UnifiedToolCall(id, name, acc.args) else null
                        }
                        if (calls.isNotEmpty()) collector.emit(StreamChunk(toolCalls = calls))
                        // Cleared so a later round of tool calls starts from empty accumulators.
                        toolCallsInProgress.clear()
                    }
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
                    throw e
                } catch (e: Exception) {
                    // A chunk that fails to process is skipped
                }
            }
        } finally {
            // Runs whether the loop ends normally, breaks on [DONE], is cancelled or fails while
            // reading.
            reader.close()
            body.close()
        }
    }
}
