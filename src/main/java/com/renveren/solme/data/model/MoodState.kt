package com.renveren.solme.data.model

import android.content.Context
import com.renveren.solme.R

/**
 * MoodState: conversation-level mood state.
 *
 * It describes how the current conversation atmosphere feels, such as calm, happy, bored, emo, annoyed, or excited.
 */
data class MoodState(
    val conversationId: String,
    val mood: String = "calm",          // calm / happy / bored / emo / annoyed / excited
    val intensity: Float = 0.5f,        // mood intensity, 0.0-1.0
    val since: Long = 0L,               // Timestamp when the mood began.
    val lastChat: Long = 0L,            // Latest conversation timestamp.
    val lastChatSummary: String = "",    // Summary of the latest conversation.
    val recentSummaries: List<String> = emptyList() // One-sentence summaries from the recent rounds.
) {
    companion object {
        const val MOOD_CALM = "calm"
        const val MOOD_HAPPY = "happy"
        const val MOOD_BORED = "bored"
        const val MOOD_EMO = "emo"
        const val MOOD_ANNOYED = "annoyed"
        const val MOOD_EXCITED = "excited"

        /**
         * Conversation text signal -> mood.
         * Simple keyword matching.
         */
        val KEYWORD_MAP: List<Pair<String, List<String>>> = listOf(
            MOOD_HAPPY to listOf("开心","高兴","好耶","哈哈","太好了","兴奋","happy","glad","yay","great","awesome","excited"),
            MOOD_EMO to listOf("emo","难过","伤心","低落","睡不着","想哭","sad","down","cry","depressed"),
            MOOD_BORED to listOf("无聊","闲","没事做","发呆","bored","nothing to do","dull"),
            MOOD_ANNOYED to listOf("生气","烦","讨厌","恼火","angry","annoyed","irritated","hate"),
            MOOD_EXCITED to listOf("期待","激动","马上","can't wait","looking forward"),
        )

        /**
         * Deduce the mood from the conversation text: scan the keyword hit mood and calculate the intensity.
         */
        fun inferFromText(text: String): Pair<String, Float> {
            // Lowercasing makes the English keywords case-insensitive; Chinese text is unchanged.
            val lowered = text.lowercase()
            // KEYWORD_MAP is scanned in order and the first mood with any hit wins, so "happy but
            // sad" gives happy; "excited" sits in the happy list, so that word never yields
            // MOOD_EXCITED.
            for ((mood, keywords) in KEYWORD_MAP) {
                if (keywords.any { lowered.contains(it) }) {
                    return mood to when (mood) {
                        MOOD_HAPPY, MOOD_EMO, MOOD_EXCITED -> 0.7f
                        MOOD_ANNOYED, MOOD_BORED -> 0.6f
                        else -> 0.5f
                    }
                }
            }
            // Empty text or no keyword hit falls back to calm at 0.5.
            return MOOD_CALM to 0.5f
        }

        /**
         * Generate a simple mood description.
         */
        fun description(mood: String, intensity: Float, lastChat: Long, context: Context): String {
            // Unknown mood strings read as calm.
            val moodDesc = when (mood) {
                MOOD_HAPPY -> context.getString(R.string.mood_state_happy)
                MOOD_EMO -> context.getString(R.string.mood_state_emo)
                MOOD_BORED -> context.getString(R.string.mood_state_bored)
                MOOD_ANNOYED -> context.getString(R.string.mood_state_annoyed)
                MOOD_EXCITED -> context.getString(R.string.mood_state_excited)
                else -> context.getString(R.string.mood_state_calm)
            }
            // Inferred 0.7 reads as high, 0.6 and 0.5 add no intensity text.
            val intensityDesc = when {
                intensity >= 0.7f -> context.getString(R.string.mood_state_intensity_high)
                intensity < 0.4f -> context.getString(R.string.mood_state_intensity_low)
                else -> ""
            }
            // A lastChat of 0, the default, means no chat has been recorded.
            val chatDesc = if (lastChat > 0) {
                // Whole minutes, truncated: a chat 45.9 minutes ago gives 45 and the "minutes"
                // text. A future lastChat gives a negative value and counts as recent.
                val minAgo = ((System.currentTimeMillis() - lastChat) / 60000).toInt()
                when {
                    minAgo < 30 -> context.getString(R.string.mood_state_recent_chat)
                    minAgo < 120 -> context.getString(R.string.mood_state_no_chat_minutes, minAgo)
                    else -> context.getString(R.string.mood_state_missing)
                }
            } else {
                context.getString(R.string.mood_state_never_chat)
            }
            // Parts are joined without separators.
            return moodDesc + intensityDesc + chatDesc
        }
    }
}
