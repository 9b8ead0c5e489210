/*
 * Holds one conversation's proactive-message settings together with its running counters and
 * timestamps, as an immutable data class. Nullable text and flag fields are read through the
 * OrEmpty and OrDefault accessors, which turn null into an empty string or into true. The two
 * prompt defaults come from Android string resources, so only those calls need a Context.
 */
package com.renveren.solme.data.model

import android.content.Context
import com.renveren.solme.R

/**
 * ProactiveConfig — 单个 Conversation 的主动消息调度配置。
 *
 * @param backoffEnabled 未回复退缩开关。null 时视为开启。
 * @param timeSlots 主动消息触发时间段集合。
 */
data class ProactiveConfig(
    val conversationId: String,
    val enabled: Boolean = false,

    val timeSlots: List<TimeSlot> = TimeSlot.DEFAULT_SLOTS,

    val cooldownMinutes: Int = 30,
    val maxPerDay: Int = 10,

    /**
     * 主动消息 prompt 模板。null 时按空字符串处理。
     */
    val promptTemplate: String? = "",

    val volatilityEnabled: Boolean = true,
    val nextVolatility: Float = 1.0f,
    val moodEnabled: Boolean = false,

    val showOs: Boolean = true,
    val showAiDeclinedMessage: Boolean = false,

    val unrepliedPrompt: String? = "",

    val backoffEnabled: Boolean? = true,

    val lastProactiveTime: Long = 0L,
    val lastUserMessageTime: Long = 0L,
    val unrepliedProactiveCount: Int = 0,
    val todayProactiveCount: Int = 0,
    val todayDate: String? = "",
) {
    companion object {
        fun defaultPromptTemplate(context: Context): String =
            context.getString(R.string.proactive_default_prompt_template)
        fun defaultUnrepliedPrompt(context: Context): String =
            context.getString(R.string.proactive_default_unreplied_prompt)
    }

    /**
     * Unlike the unreplied prompt, a blank template is kept as it is; only null becomes empty.
     */
    fun promptTemplateOrEmpty(): String = promptTemplate ?: ""

    fun unrepliedPromptOrDefault(context: Context): String {
        // A null, empty or whitespace-only prompt falls back to the resource text, so a config
        // left at its "" default resolves to the resource text.
        return (unrepliedPrompt)?.takeIf { it.isNotBlank() } ?: defaultUnrepliedPrompt(context)
    }

    fun todayDateOrEmpty(): String = todayDate ?: ""

    fun backoffEnabledOrDefault(): Boolean = backoffEnabled ?: true
}
