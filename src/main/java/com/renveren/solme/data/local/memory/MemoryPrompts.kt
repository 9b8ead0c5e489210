/*
 * Supplies the default memory prompt templates and fills their placeholders. The default system
 * prompts and the memory section template are fetched from DefaultTemplates by id on each call,
 * while the two user-prompt defaults are constants here. The Placeholder lists tell the editor
 * which tokens each template accepts. Every render function goes through fill, which replaces all
 * known {token} occurrences in a single regex pass.
 */
package com.renveren.solme.data.local.memory

import android.content.Context
import com.renveren.solme.data.prompt.DefaultTemplates

/**
 * 记忆系统的默认提示词与占位符。
 *
 * 系统提示词和记忆段模板的默认值来自 string 资源（经 DefaultTemplates 注册，随语言切换）；
 * 用户提示词模板只有这里的默认值。render* 把模板里的 {占位符} 换成实际内容，
 * 自定义提示词（MemoryConfig.getCustom*）走同样的替换。
 */
object MemoryPrompts {

    /** 提示词编辑器里列出的一个占位符：token 不含花括号，在模板中写作 {token}。 */
    data class Placeholder(val token: String, val description: String)

    /**
     * Token names without braces, shared by the Placeholder lists and the render functions so both
     * use the same spelling.
     */
    private const val USER_NAME = "user_name"
    private const val TA_NAME = "ta_name"
    private const val MAX_LENGTH = "max_length"
    private const val CONVERSATION = "conversation"
    private const val MEMORY = "memory"
    private const val DAILY = "daily"
    private const val DAYS = "days"

    /**
     * The summarize and diary lists hold the same two tokens; the dream list adds max_length.
     */
    val SUMMARIZE_SYSTEM_PLACEHOLDERS = listOf(
        Placeholder(USER_NAME, "用户的名字"),
        Placeholder(TA_NAME, "TA 的名字")
    )

    val DREAM_SYSTEM_PLACEHOLDERS = listOf(
        Placeholder(USER_NAME, "用户的名字"),
        Placeholder(TA_NAME, "TA 的名字"),
        Placeholder(MAX_LENGTH, "长期记忆（MEMORY.md）的字数上限")
    )

    val DIARY_SYSTEM_PLACEHOLDERS = listOf(
        Placeholder(USER_NAME, "用户的名字"),
        Placeholder(TA_NAME, "TA 的名字")
    )

    val MEMORY_SECTION_PLACEHOLDERS = listOf(
        Placeholder(USER_NAME, "用户的名字"),
        Placeholder(MEMORY, "长期记忆的内容")
    )

    /** 蒸馏（总结）用户提示词的默认模板：{conversation} 是格式化后的对话。 */
    private const val DEFAULT_SUMMARIZE_USER_PROMPT =
        "请把下面这段对话整理成记忆笔记：\n\n{conversation}"

    /** 深度做梦用户提示词的默认模板。 */
    private const val DEFAULT_DREAM_USER_PROMPT =
        "【现有的长期记忆（MEMORY.md）】\n{memory}\n\n【最近 {days} 天的每日记录】\n{daily}"

    fun summarizeSystemPrompt(context: Context): String =
        DefaultTemplates.currentDefault(context, DefaultTemplates.ID_SUMMARIZE_SYSTEM)

    fun summarizeUserPrompt(context: Context): String = DEFAULT_SUMMARIZE_USER_PROMPT

    fun dreamSystemPrompt(context: Context): String =
        DefaultTemplates.currentDefault(context, DefaultTemplates.ID_DREAM_SYSTEM)

    fun dreamUserPrompt(context: Context): String = DEFAULT_DREAM_USER_PROMPT

    fun diarySystemPrompt(context: Context): String =
        DefaultTemplates.currentDefault(context, DefaultTemplates.ID_DIARY_SYSTEM)

    fun memorySectionTemplate(context: Context): String =
        DefaultTemplates.currentDefault(context, DefaultTemplates.ID_MEMORY_SECTION)

    fun renderSummarizeSystemPrompt(template: String, userName: String, taName: String): String =
        template.fill(USER_NAME to userName, TA_NAME to taName)

    fun renderSummarizeUserPrompt(template: String, conversation: String): String =
        template.fill(CONVERSATION to conversation)

    /**
     * maxLength is turned into decimal text, so 2000 fills {max_length} as "2000".
     */
    fun renderDreamSystemPrompt(template: String, userName: String, taName: String, maxLength: Int): String =
        template.fill(USER_NAME to userName, TA_NAME to taName, MAX_LENGTH to maxLength.toString())

    /**
     * dailies fills the {daily} token. With lookbackDays 7, the default template's header reads
     * "【最近 7 天的每日记录】".
     */
    fun renderDreamUserPrompt(template: String, memory: String, dailies: String, lookbackDays: Int): String =
        template.fill(MEMORY to memory, DAILY to dailies, DAYS to lookbackDays.toString())

    fun renderDiarySystemPrompt(template: String, userName: String, taName: String): String =
        template.fill(USER_NAME to userName, TA_NAME to taName)

    /**
     * Replaces each {token} in one pass, so a value that itself contains "{user_name}" (a message
     * quoting a placeholder, say) is not replaced again. Unknown tokens stay as written.
     */
    private fun String.fill(vararg values: Pair<String, String>): String {
        // If the same key is passed twice, toMap keeps the later value.
        val map = values.toMap()
        // Only lowercase letters and underscores match inside the braces, so "{Days}" stays
        // literal. With user_name set to "U", "{user_name} 和 {x}" becomes "U 和 {x}".
        return Regex("\\{([a-z_]+)\\}").replace(this) { m -> map[m.groupValues[1]] ?: m.value }
    }
}
