/*
 * Stand-in LLM server (test code): the OpenAI-style POST /v1/chat/completions, as plain JSON and
 * as an SSE stream. Replies are built from the app's own response classes (OpenAIResponse,
 * OpenAIStreamResponse, ...), so they have exactly the shape the app reads.
 */
package stubs.llm

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.renveren.solme.data.remote.CompletionTokensDetails
import com.renveren.solme.data.remote.OpenAIChoice
import com.renveren.solme.data.remote.OpenAIResponse
import com.renveren.solme.data.remote.OpenAIResponseMessage
import com.renveren.solme.data.remote.OpenAIStreamChoice
import com.renveren.solme.data.remote.OpenAIStreamDelta
import com.renveren.solme.data.remote.OpenAIStreamResponse
import com.renveren.solme.data.remote.OpenAIStreamToolCall
import com.renveren.solme.data.remote.OpenAIStreamToolFunction
import com.renveren.solme.data.remote.OpenAIUsage
import com.renveren.solme.data.remote.ToolCallFunction
import com.renveren.solme.data.remote.ToolCallResponse
import com.sun.net.httpserver.HttpExchange

internal object OpenAIStandIn {

    fun chatCompletions(exchange: HttpExchange, request: JsonObject) {
        // As the real API does, a tool_choice without tools is refused.
        if (request.has("tool_choice") && (request.getAsJsonArray("tools")?.size() ?: 0) == 0) {
            sendJson(exchange, 400, mapOf("error" to mapOf(
                "message" to "Invalid value for 'tool_choice': 'tool_choice' is only allowed when 'tools' are specified.",
                "type" to "invalid_request_error", "param" to "tool_choice"
            )))
            return
        }
        val messages = request.getAsJsonArray("messages") ?: JsonArray()
        val offered = request.getAsJsonArray("tools")?.mapNotNull { it.asJsonObject.getAsJsonObject("function")?.get("name")?.asString }?.toSet() ?: emptySet()
        val thinkingEnabled = request.getAsJsonObject("thinking")?.get("type")?.asString == "enabled"
        val answer = standInAnswer(
            lastUserText = lastUserText(messages),
            toolResults = trailingToolResults(messages),
            offeredTools = offered,
            thinkingEnabled = thinkingEnabled,
            messageCount = messages.size(),
            idPrefix = "call_",
        )
        // Prompt tokens here are wordCount of message content only. The real API counts with its
        // tokenizer and also counts tool definitions and per-message overhead.
        val promptTokens = messages.sumOf { wordCount(textOf(it.asJsonObject.get("content"))) }.coerceAtLeast(1)
        val completionText = when (answer) {
            is StandInAnswer.Text -> answer.text
            is StandInAnswer.ToolCall -> answer.argumentsJson
        }
        val reasoningTokens = answer.thinking?.let { wordCount(it) } ?: 0
        val completionTokens = wordCount(completionText).coerceAtLeast(1) + reasoningTokens
        val usage = OpenAIUsage(
            promptTokens = promptTokens,
            completionTokens = completionTokens,
            totalTokens = promptTokens + completionTokens,
            completionTokensDetails = if (reasoningTokens > 0) CompletionTokensDetails(reasoningTokens) else null,
        )
        // Repeated requests get the same id here, while the real API gives each completion its
        // own.
        val id = "chatcmpl-${messages.size()}-${completionText.hashCode().toUInt()}"
        if (request.get("stream")?.asBoolean == true) {
            val includeUsage = request.getAsJsonObject("stream_options")?.get("include_usage")?.asBoolean == true
            stream(exchange, id, answer, if (includeUsage) usage else null)
        } else {
            val message = when (answer) {
                is StandInAnswer.Text -> OpenAIResponseMessage(role = "assistant", content = answer.text, reasoningContent = answer.thinking)
                is StandInAnswer.ToolCall -> OpenAIResponseMessage(
                    role = "assistant", content = null, reasoningContent = answer.thinking,
                    toolCalls = listOf(ToolCallResponse(answer.id, "function", ToolCallFunction(answer.name, answer.argumentsJson)))
                )
            }
            val finish = if (answer is StandInAnswer.ToolCall) "tool_calls" else "stop"
            // Always one choice at index 0. n and max_tokens are ignored, so finish_reason is
            // never length, as the real API can return.
            sendJson(exchange, 200, OpenAIResponse(id, listOf(OpenAIChoice(0, message, finish)), usage))
        }
    }

    private fun stream(exchange: HttpExchange, id: String, answer: StandInAnswer, usage: OpenAIUsage?) {
        val out = startSse(exchange)
        fun chunk(delta: OpenAIStreamDelta?, finish: String? = null) =
            out.sseData(gson.toJson(OpenAIStreamResponse(id, listOf(OpenAIStreamChoice(0, delta, finish)), null)))
        chunk(OpenAIStreamDelta(role = "assistant", content = null))
        answer.thinking?.let { thinking ->
            streamPieces(thinking).forEach { chunk(OpenAIStreamDelta(role = null, content = null, reasoningContent = it)) }
        }
        when (answer) {
            is StandInAnswer.Text -> {
                streamPieces(answer.text).filter { it.isNotEmpty() }.forEach { chunk(OpenAIStreamDelta(role = null, content = it)) }
                chunk(null, "stop")
            }
            is StandInAnswer.ToolCall -> {
                // The arguments arrive in two fragments after the fragment that names the call.
                val half = answer.argumentsJson.length / 2
                chunk(OpenAIStreamDelta(role = null, content = null, toolCalls = listOf(
                    OpenAIStreamToolCall(0, answer.id, "function", OpenAIStreamToolFunction(answer.name, ""))
                )))
                listOf(answer.argumentsJson.substring(0, half), answer.argumentsJson.substring(half)).forEach { part ->
                    chunk(OpenAIStreamDelta(role = null, content = null, toolCalls = listOf(
                        OpenAIStreamToolCall(0, function = OpenAIStreamToolFunction(arguments = part))
                    )))
                }
                chunk(null, "tool_calls")
            }
        }
        if (usage != null) out.sseData(gson.toJson(OpenAIStreamResponse(id, emptyList(), usage)))
        out.sseData("[DONE]")
    }

    /** Text of the last user message, or null when the conversation ends in tool results. */
    private fun lastUserText(messages: JsonArray): String? {
        val last = messages.lastOrNull { it.asJsonObject.get("role")?.asString != "system" }?.asJsonObject ?: return null
        if (last.get("role")?.asString != "user") return null
        return textOf(last.get("content"))
    }

    private fun trailingToolResults(messages: JsonArray): List<StandInToolResult> {
        val list = messages.map { it.asJsonObject }.filter { it.get("role")?.asString != "system" }
        val trailing = list.takeLastWhile { it.get("role")?.asString == "tool" }
        if (trailing.isEmpty()) return emptyList()
        val names = list.flatMap { msg ->
            msg.getAsJsonArray("tool_calls")?.map { tc ->
                val o = tc.asJsonObject
                o.get("id").asString to o.getAsJsonObject("function").get("name").asString
            } ?: emptyList()
        }.toMap()
        return trailing.map { StandInToolResult(names[it.get("tool_call_id")?.asString] ?: "tool", textOf(it.get("content"))) }
    }

    /** A message content: a plain string, or the text parts of a part list with "[image]" for each image. */
    private fun textOf(content: JsonElement?): String = when {
        content == null || content.isJsonNull -> ""
        content.isJsonPrimitive -> content.asString
        content.isJsonArray -> content.asJsonArray
            .map { it.asJsonObject }
            .joinToString("") { if (it.get("type")?.asString == "image_url") "[image]" else it.get("text")?.asString ?: "" }
        else -> ""
    }
}
