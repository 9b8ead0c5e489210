package com.renveren.solme.data.remote

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.ResponseBody

object StreamParser {
    private val gson = Gson()

    /**
     * Reads server-sent event lines. Only "data: " lines are parsed, the "[DONE]" sentinel ends
     * reading, and chunks whose JSON fails to parse are dropped.
     */
    fun parseOpenAIStream(body: ResponseBody): Flow<StreamChunk> = flow {
        val reader = body.byteStream().bufferedReader()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            val trimmed = line!!.trim()
            // Blank lines separate events and lines starting with ":" are comments, so neither
            // carries data.
            if (trimmed.isEmpty() || trimmed.startsWith(":")) continue
            if (trimmed.startsWith("data: ")) {
                // Six characters is the length of "data: ". A "data:" line with no space is never
                // matched.
                val data = trimmed.substring(6)
                if (data == "[DONE]") {
                    emit(StreamChunk(done = true))
                    // Lines after the sentinel are never read.
                    break
                }
                try {
                    val chunk = gson.fromJson(data, StreamChunk::class.java)
                    emit(chunk)
                } catch (_: Exception) {
                    // Ignore malformed chunks
                }
            }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Turns Anthropic events into OpenAI-shaped StreamChunks, so the same consumer can read either
     * stream.
     */
    fun parseAnthropicStream(body: ResponseBody): Flow<StreamChunk> = flow {
        data class ToolUseAcc(
            val id: String,
            val name: String,
            var inputJson: String  // partial JSON accumulated from input_json_delta events
        )

        val reader = body.byteStream().bufferedReader()
        var line: String?
        var inputTokens: Long = 0
        var outputTokens: Long = 0
        // Track active tool calls by content block index
        val activeToolCalls = mutableMapOf<Int, ToolUseAcc>()

        while (reader.readLine().also { line = it } != null) {
            val trimmed = line!!.trim()
            if (trimmed.isEmpty() || trimmed.startsWith(":")) continue
            // "event:" lines are skipped because the event type is taken from the JSON payload
            // instead.
            if (trimmed.startsWith("data: ")) {
                val data = trimmed.substring(6)
                try {
                    val event = gson.fromJson(data, ClaudeStreamEvent::class.java)
                    when (event.type) {
                        "message_start" -> {
                            event.message?.usage?.let {
                                // message_start resets both counts, and a missing field becomes 0.
                                inputTokens = it.inputTokens ?: 0
                                outputTokens = it.outputTokens ?: 0
                            }
                        }
                        "content_block_start" -> {
                            event.contentBlock?.let { block ->
                                when (block.type) {
                                    "tool_use" -> {
                                        // An event with no index falls into slot 0, so such blocks
                                        // overwrite each other.
                                        val idx = event.index ?: 0
                                        activeToolCalls[idx] = ToolUseAcc(
                                            id = block.id ?: "",
                                            name = block.name ?: "",
                                            inputJson = ""
                                        )
                                    }
                                }
                            }
                        }
                        "content_block_delta" -> {
                            event.delta?.let { delta ->
                                when (delta.type) {
                                    "thinking_delta" -> {
                                        if (!delta.thinking.isNullOrEmpty()) {
                                            emit(StreamChunk(
                                                choices = listOf(StreamChoice(
                                                    delta = StreamDelta(reasoningContent = delta.thinking)
                                                ))
                                            ))
                                        }
                                    }
                                    "text_delta" -> {
                                        if (!delta.text.isNullOrEmpty()) {
                                            emit(StreamChunk(
                                                choices = listOf(StreamChoice(
                                                    delta = StreamDelta(content = delta.text)
                                                ))
                                            ))
                                        }
                                    }
                                    "input_json_delta" -> {
                                        val idx = event.index ?: 0
                                        // Input deltas for an index with no open tool_use block
                                        // are dropped.
                                        activeToolCalls[idx]?.let { acc ->
                                            acc.inputJson += delta.partialJson ?: ""
                                        }
                                    }
                                }
                            }
                        }
                        "content_block_stop" -> {
                            val idx = event.index ?: 0
                            // A tool call is emitted once, only when its block stops, with all of
                            // its argument JSON in one delta. Removing the entry first means a
                            // repeated stop emits nothing, and text or thinking blocks never have
                            // an entry.
                            activeToolCalls.remove(idx)?.let { acc ->
                                emit(StreamChunk(
                                    choices = listOf(StreamChoice(
                                        delta = StreamDelta(
                                            toolCalls = listOf(
                                                ToolCallDelta(
                                                    index = idx,
                                                    id = acc.id,
                                                    type = "function",
                                                    function = ToolCallFunction(
                                                        name = acc.name,
                                                        arguments = acc.inputJson
                                                    )
                                                )
                                            )
                                        )
                                    ))
                                ))
                            }
                        }
                        "message_delta" -> {
                            event.usage?.let {
                                // A field missing from message_delta keeps the previous count.
                                inputTokens = it.inputTokens ?: inputTokens
                                outputTokens = it.outputTokens ?: outputTokens
                            }
                        }
                        "message_stop" -> {
                            // The loop keeps reading after message_stop, so any later events are
                            // still handled.
                            emit(StreamChunk(
                                usage = StreamUsage(inputTokens, outputTokens),
                                done = true
                            ))
                        }
                    }
                } catch (_: Exception) {
                    // Ignore malformed chunks
                }
            }
        }
    }.flowOn(Dispatchers.IO)
}
