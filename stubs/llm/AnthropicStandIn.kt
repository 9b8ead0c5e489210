/*
 * Stand-in LLM server (test code): the Anthropic-style POST /v1/messages, as plain JSON and as an
 * SSE stream of message_start / content_block_* / message_delta / message_stop events. Replies are
 * built from the app's own classes (AnthropicResponse, AnthropicStreamEvent, ...).
 */
package stubs.llm

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.renveren.solme.data.remote.AnthropicContent
import com.renveren.solme.data.remote.AnthropicResponse
import com.renveren.solme.data.remote.AnthropicStreamContentBlock
import com.renveren.solme.data.remote.AnthropicStreamDelta
import com.renveren.solme.data.remote.AnthropicStreamEvent
import com.renveren.solme.data.remote.AnthropicStreamMessage
import com.renveren.solme.data.remote.AnthropicUsage
import com.sun.net.httpserver.HttpExchange
import java.io.OutputStream

internal object AnthropicStandIn {

    /**
     * The Anthropic Messages API refuses a request without an anthropic-version header or
     * max_tokens. This stub reads neither, so stop_reason is never max_tokens.
     */
    fun messages(exchange: HttpExchange, request: JsonObject) {
        val messages = request.getAsJsonArray("messages") ?: JsonArray()
        val offered = request.getAsJsonArray("tools")?.mapNotNull { it.asJsonObject.get("name")?.asString }?.toSet() ?: emptySet()
        val thinkingEnabled = request.getAsJsonObject("thinking")?.get("type")?.asString == "enabled"
        val last = messages.lastOrNull()?.asJsonObject
        val lastBlocks = last?.let { blocks(it.get("content")) } ?: emptyList()
        val toolResults = if (last?.get("role")?.asString == "user") toolResults(messages, lastBlocks) else emptyList()
        val lastUserText = if (last?.get("role")?.asString == "user" && toolResults.isEmpty()) {
            // Mid-conversation system notes arrive as "[System] ..." text blocks; they are not the user's words.
            lastBlocks.filter { it.get("type")?.asString == "text" }
                .map { it.get("text")?.asString ?: "" }
                .filterNot { it.startsWith("[System]") }
                .joinToString(" ")
        } else null
        val answer = standInAnswer(lastUserText, toolResults, offered, thinkingEnabled, messages.size(), "toolu_")

        // Input tokens here are wordCount over message blocks only. The real API counts with its
        // tokenizer and also counts the system prompt and tool definitions.
        val inputTokens = messages.sumOf { m -> blocks(m.asJsonObject.get("content")).sumOf { wordCount(blockText(it)) } }.coerceAtLeast(1)
        val outputText = when (answer) {
            is StandInAnswer.Text -> answer.text
            is StandInAnswer.ToolCall -> answer.argumentsJson
        }
        val outputTokens = wordCount(outputText).coerceAtLeast(1) + (answer.thinking?.let { wordCount(it) } ?: 0)
        val stopReason = if (answer is StandInAnswer.ToolCall) "tool_use" else "end_turn"
        // The id depends only on message count and reply text, so repeated requests get the same
        // id. The real API gives each message a unique id.
        val id = "msg_${messages.size()}_${outputText.hashCode().toUInt()}"

        if (request.get("stream")?.asBoolean == true) {
            stream(startSse(exchange), id, answer, inputTokens, outputTokens, stopReason)
            return
        }
        val content = buildList {
            answer.thinking?.let { add(AnthropicContent(type = "thinking", text = null, thinking = it)) }
            when (answer) {
                is StandInAnswer.Text -> add(AnthropicContent(type = "text", text = answer.text))
                is StandInAnswer.ToolCall -> add(AnthropicContent(type = "tool_use", text = null, id = answer.id, name = answer.name, input = parseArgs(answer.argumentsJson)))
            }
        }
        sendJson(exchange, 200, AnthropicResponse(id, content, stopReason, AnthropicUsage(inputTokens, outputTokens)))
    }

    private fun stream(out: OutputStream, id: String, answer: StandInAnswer, inputTokens: Int, outputTokens: Int, stopReason: String) {
        fun event(e: AnthropicStreamEvent) = out.sseEvent(e.type, e)
        fun delta(type: String, text: String? = null, thinking: String? = null, partialJson: String? = null) =
            AnthropicStreamDelta(type = type, text = text, thinking = thinking, stopReason = null, partialJson = partialJson)

        event(AnthropicStreamEvent("message_start", message = AnthropicStreamMessage(id, AnthropicUsage(inputTokens, 1))))
        var index = 0
        answer.thinking?.let { thinking ->
            event(AnthropicStreamEvent("content_block_start", index = index, contentBlock = AnthropicStreamContentBlock(type = "thinking")))
            streamPieces(thinking).forEach { event(AnthropicStreamEvent("content_block_delta", index = index, delta = delta("thinking_delta", thinking = it))) }
            event(AnthropicStreamEvent("content_block_stop", index = index))
            index++
        }
        when (answer) {
            is StandInAnswer.Text -> {
                event(AnthropicStreamEvent("content_block_start", index = index, contentBlock = AnthropicStreamContentBlock(type = "text", text = "")))
                streamPieces(answer.text).filter { it.isNotEmpty() }.forEach {
                    event(AnthropicStreamEvent("content_block_delta", index = index, delta = delta("text_delta", text = it)))
                }
                event(AnthropicStreamEvent("content_block_stop", index = index))
            }
            is StandInAnswer.ToolCall -> {
                event(AnthropicStreamEvent("content_block_start", index = index,
                    contentBlock = AnthropicStreamContentBlock(type = "tool_use", id = answer.id, name = answer.name, input = emptyMap())))
                // The real API splits input_json_delta however it likes. This stub always sends
                // two halves, and the first is empty when the JSON is shorter than two characters.
                val half = answer.argumentsJson.length / 2
                listOf(answer.argumentsJson.substring(0, half), answer.argumentsJson.substring(half)).forEach {
                    event(AnthropicStreamEvent("content_block_delta", index = index, delta = delta("input_json_delta", partialJson = it)))
                }
                event(AnthropicStreamEvent("content_block_stop", index = index))
            }
        }
        event(AnthropicStreamEvent("message_delta",
            delta = AnthropicStreamDelta(type = null, text = null, thinking = null, stopReason = stopReason),
            usage = AnthropicUsage(inputTokens = null, outputTokens = outputTokens)))
        event(AnthropicStreamEvent("message_stop"))
    }

    /** Tool results in the last (user) message, named from the tool_use blocks that asked for them. */
    private fun toolResults(messages: JsonArray, lastBlocks: List<JsonObject>): List<StandInToolResult> {
        val results = lastBlocks.filter { it.get("type")?.asString == "tool_result" }
        if (results.isEmpty()) return emptyList()
        val names = messages.flatMap { m -> blocks(m.asJsonObject.get("content")) }
            .filter { it.get("type")?.asString == "tool_use" }
            .associate { it.get("id").asString to it.get("name").asString }
        return results.map { StandInToolResult(names[it.get("tool_use_id")?.asString] ?: "tool", blockText(it)) }
    }

    private fun blocks(content: JsonElement?): List<JsonObject> = when {
        content == null || content.isJsonNull -> emptyList()
        content.isJsonPrimitive -> listOf(JsonObject().apply { addProperty("type", "text"); addProperty("text", content.asString) })
        else -> content.asJsonArray.map { it.asJsonObject }
    }

    private fun blockText(block: JsonObject): String = when (block.get("type")?.asString) {
        "text" -> block.get("text")?.asString ?: ""
        "tool_result" -> block.get("content")?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""
        "tool_use" -> block.get("input")?.toString() ?: ""
        else -> ""
    }

    private fun parseArgs(json: String): Map<String, Any> =
        gson.fromJson(json, object : TypeToken<Map<String, Any>>() {}.type) ?: emptyMap()
}
