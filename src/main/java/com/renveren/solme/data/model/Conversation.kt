/*
 * Stores per-conversation settings plus two stateless helpers. calculateTypingDelay clamps a fixed
 * delay to 0–60000 ms or, when adaptive, draws a random delay whose range grows with text length.
 * splitIntoSegments splits on newlines and, with fallback on, regroups the sentences of one long
 * unformatted line into chunks near targetLen.
 */
package com.renveren.solme.data.model

import kotlin.random.Random

data class Conversation(
    val id: String,
    val title: String,
    val apiConfigId: String = "",
    val avatarEmoji: String = " ",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val taId: String = "",
    val lastMessage: String = "",
    val isPinned: Boolean = false,
    val unreadCount: Int = 0,
    val avatarOriginalPath: String = "",
    val segmentEnabled: Boolean = false,
    val typingDelayEnabled: Boolean = false,
    val typingDelayMs: Int = 2000,
    val typingDelayAdaptive: Boolean = false,
    val dndAiReply: Boolean = false,
    val dndProactive: Boolean = false,
) {
    companion object {
        fun calculateTypingDelay(
            text: String,
            adaptive: Boolean,
            fixedMs: Int
        ): Long {
            // Non-adaptive: fixedMs -500 gives 0, and 90000 gives 60000.
            if (!adaptive) return fixedMs.toLong().coerceIn(0L, 60000L)
            val len = text.length
            return when {
                // Upper bounds are exclusive: 30 chars gives 3000–7999 ms, 100 gives 5000–11999,
                // 200 or more gives 8000–19999.
                len < 50 -> (3000 + Random.nextInt(5000)).toLong()
                len < 200 -> (5000 + Random.nextInt(7000)).toLong()
                else -> (8000 + Random.nextInt(12000)).toLong()
            }
        }

        fun splitIntoSegments(content: String, fallbackEnabled: Boolean = false,
                               longThreshold: Int = 100, targetLen: Int = 60): List<String> {
            val parts = content.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
            // Several lines are returned as they are; blank-only content returns an empty list.
            if (parts.size != 1) return parts

            if (!fallbackEnabled) return parts
            // Only a single long plain-text line is split into sentences
            val text = parts[0]
            if (text.length <= longThreshold) return parts
            // Code fences, headings and leading list or quote markers keep the line whole.
            if (text.contains("```") || text.startsWith("#") ||
                text.contains(Regex("^([-*>]|\\d+[.、)])\\s"))) return parts

            // The lookbehind keeps punctuation attached: "Hi!How?" gives "Hi!" and "How?".
            val sentences = text.split(Regex("(?<=[。！？!?~～…；;])"))
                .map { it.trim() }.filter { it.isNotEmpty() }
            if (sentences.size < 2) return parts

            val result = mutableListOf<String>()
            val current = StringBuilder()
            for (s in sentences) {
                // Flush before overflowing targetLen; an empty chunk always takes the sentence, so
                // an overlong sentence stays on its own.
                if (current.isNotEmpty() && (current.length + s.length) > targetLen) {
                    result += current.toString()
                    current.clear()
                }
                current.append(s)
            }
            if (current.isNotEmpty()) result += current.toString()
            return result
        }
    }
}
