/*
 * Stand-in LLM server (test code): the rules by which it computes a reply from a chat request,
 * shared by the OpenAI-style and Anthropic-style endpoints.
 *
 * - The last message holds tool results  -> a text answer built from them: "<tool> returned: <result>".
 * - Tools are offered and the last user text is `call <tool> {json args}` naming one of them
 *                                          -> that tool call.
 * - Otherwise                             -> "You said: <last user text>".
 * - Thinking asked for (thinking.type "enabled") -> a reasoning text as well.
 * Token counts are word counts of what was sent and what is answered.
 */
package stubs.llm

import java.util.Locale

internal sealed interface StandInAnswer {
    val thinking: String?

    data class Text(val text: String, override val thinking: String?) : StandInAnswer

    data class ToolCall(val id: String, val name: String, val argumentsJson: String, override val thinking: String?) : StandInAnswer
}

/** A tool result found at the end of the conversation. */
internal data class StandInToolResult(val toolName: String, val content: String)

private val callPattern = Regex("""^\s*call\s+([A-Za-z0-9_\-]+)\s*(\{.*})?\s*$""", RegexOption.DOT_MATCHES_ALL)

internal fun standInAnswer(
    lastUserText: String?,
    toolResults: List<StandInToolResult>,
    offeredTools: Set<String>,
    thinkingEnabled: Boolean,
    messageCount: Int,
    idPrefix: String,
): StandInAnswer {
    val thinking = if (thinkingEnabled) "The last message has ${wordCount(lastUserText ?: toolResults.joinToString(" ") { it.content })} words." else null
    if (toolResults.isNotEmpty()) {
        return StandInAnswer.Text(toolResults.joinToString("\n") { "${it.toolName} returned: ${it.content}" }, thinking)
    }
    val text = lastUserText ?: ""
    val call = callPattern.matchEntire(text)
    if (call != null && call.groupValues[1] in offeredTools) {
        val name = call.groupValues[1]
        val args = call.groupValues[2].ifBlank { "{}" }
        val id = idPrefix + String.format(Locale.ROOT, "%08x", "$name|$args|$messageCount".hashCode())
        return StandInAnswer.ToolCall(id, name, args, thinking)
    }
    return StandInAnswer.Text("You said: $text", thinking)
}

private val wordPattern = Regex("""[\p{L}\p{N}]+""")

internal fun words(text: String): List<String> = wordPattern.findAll(text.lowercase()).map { it.value }.toList()

internal fun wordCount(text: String): Int = words(text).size

/** Pieces of [text] that add up to it exactly: each word with the blanks after it. */
internal fun streamPieces(text: String): List<String> =
    Regex("""\S+\s*|\s+""").findAll(text).map { it.value }.toList().ifEmpty { listOf(text) }
