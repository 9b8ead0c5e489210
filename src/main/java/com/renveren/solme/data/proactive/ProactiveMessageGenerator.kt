/*
 * Asks the LLM to write one proactive message in the conversation TA's voice and returns the text
 * together with token usage and a declined flag. It resolves the API config and workspace folder,
 * fills the proactive template with time, mood, slot behaviour and time since the last chat, and
 * adds the unreplied prompt when earlier proactive messages went unanswered. The request sends the
 * recent visible chat history followed by that filled template as a final user message, with a
 * system prompt assembled from the workspace files. Failed replies throw, while a failure to
 * record token usage is only logged.
 */
package com.renveren.solme.data.proactive

import android.content.Context
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.MoodState
import com.renveren.solme.data.model.TimeSlot
import com.renveren.solme.data.prompt.DefaultTemplates
import com.renveren.solme.data.remote.BaseLLMClient
import com.renveren.solme.data.remote.LLMClientFactory
import com.renveren.solme.data.remote.UnifiedMessage
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 以会话 TA 的身份写一条主动消息。
 *
 * 走会话自己的 ApiConfig（没有则用 TA 的，再没有用全局默认）。system prompt = 人设 + 偏好 + 规则 + 行为；
 * 消息 = 最近的聊天记录 + 一条由主动消息模板（ProactiveConfig.promptTemplate，空时用默认模板）渲染出的内心 OS，
 * 对方有未回复的主动消息时再接上未回复提示。内心 OS 也作为 osPrompt 存进结果。
 * TA 回复以 [DECLINE_MARK] 开头表示这次不想说（declined）。请求失败、没有可用配置时抛出异常，由 ProactiveWorker 捕获。
 */
object ProactiveMessageGenerator {

    private const val TAG = "ProactiveMsgGenerator"
    private const val MAX_TOKENS = 1000

    /** 带进请求的最近聊天条数 */
    private const val RECENT_MESSAGES = 20

    /** 模板里约定的「这次不想说」标记 */
    const val DECLINE_MARK = "[跳过]"

    /**
     * [slot] 给出 {behavior}：当前时间段的行为描述；定时任务（AI 任务）用 id 为 "task"、behavior 为任务描述的时间段。
     */
    suspend fun generate(context: Context, conversationId: String, slot: TimeSlot): ProactiveResult = withContext(Dispatchers.IO) {
        // A missing conversation is a hard error, and no API call is made.
        val conv = DataStore.getConversationById(context, conversationId)
            ?: throw IllegalStateException("conversation not found: $conversationId")
        // An empty taId means no TA, so TA-level fallbacks below are skipped.
        val ta = conv.taId.takeIf { it.isNotEmpty() }?.let { DataStore.getTAById(context, it) }
        val apiConfig = resolveApiConfig(context, conv.apiConfigId, ta?.apiConfigId)
            ?: throw IllegalStateException("no api config for $conversationId")
        // The folder comes from the TA's workspace folder, then the conversation title, then the
        // conversation ID, skipping blank values.
        val folder = ta?.workspaceFolder?.takeIf { it.isNotBlank() }
            ?: conv.title.takeIf { it.isNotBlank() }
            ?: conv.id
        val config = DataStore.getProactiveConfig(context, conversationId)
        val userName = DataStore.getEffectiveUserName(context)
        val now = System.currentTimeMillis()

        // With mood disabled the description is empty, so the {mood} line is removed by
        // replaceOrRemoveLine.
        val moodDesc = if (config.moodEnabled) {
            val mood = DataStore.getMoodState(context, conversationId)
            MoodState.description(mood.mood, mood.intensity, mood.lastChat, context)
        } else ""
        // A value of 0 or less means no user message is recorded yet, so the {time_since} line is
        // dropped.
        val timeSince = if (config.lastUserMessageTime > 0) {
            "（距离上次聊天已经过了${formatElapsed(now - config.lastUserMessageTime)}）"
        } else ""
        // {time} is replaced with a plain replace, so its line is never removed even though the
        // other placeholders can be.
        var osPrompt = DefaultTemplates.resolveEffective(context, DefaultTemplates.ID_PROACTIVE_PROMPT, config.promptTemplate)
            .replace("{time}", SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now)))
        osPrompt = osPrompt.replaceOrRemoveLine("{mood}", moodDesc)
        osPrompt = osPrompt.replaceOrRemoveLine("{behavior}", slot.behaviorText(context))
        osPrompt = osPrompt.replaceOrRemoveLine("{time_since}", timeSince)
        // The unreplied text is appended after the template instead of being substituted into it.
        if (config.unrepliedProactiveCount > 0) {
            val unreplied = DefaultTemplates.resolveEffective(context, DefaultTemplates.ID_PROACTIVE_UNREPLIED, config.unrepliedPrompt)
                .replace("{user_name}", userName)
            osPrompt = osPrompt.trimEnd() + "\n" + unreplied
        }
        osPrompt = osPrompt.trim()

        val store = ConversationStore.forWorkspace(context, WorkspaceManager.getTAFolder(context, folder))
        // Only non-blank user and assistant messages after the watermark are sent, capped at the
        // last 20, with the filled template added after them as the newest user turn.
        val history = store.getMessagesAfterWatermark(conversationId)
            .filter { (it.role == "user" || it.role == "assistant") && it.content.isNotBlank() }
            .takeLast(RECENT_MESSAGES)
            .map { UnifiedMessage(it.role, it.content) }

        val client = LLMClientFactory.get(apiConfig.apiType)
        val result = client.chat(
            messages = history + UnifiedMessage("user", osPrompt),
            system = buildSystemPrompt(context, folder),
            apiConfig = apiConfig,
            maxTokens = MAX_TOKENS
        )
        val text = result.content.trim()
        // The clients hand failures back as content with these prefixes instead of throwing.
        if (BaseLLMClient.isFailedReply(text)) {
            // Only the first 100 characters go into the exception message, so a long failure body
            // does not flood the log.
            throw IllegalStateException("proactive generation failed: ${text.take(100)}")
        }
        // A failure here only logs, so a usage-recording error never discards a successful
        // generation.
        try {
            store.recordChatUsage(conversationId, apiConfig, result, "proactive")
        } catch (e: Exception) {
            SolmeLog.w(TAG, "record token usage failed: ${e.message}")
        }

        // With a reply of "[跳过] fine", declined is true and content becomes "fine"; text without
        // the mark is returned unchanged.
        val declined = text.startsWith(DECLINE_MARK)
        ProactiveResult(
            content = if (declined) text.removePrefix(DECLINE_MARK).trim() else text,
            thinking = result.thinking,
            osPrompt = osPrompt,
            tokenCount = result.totalTokens,
            inputTokens = result.inputTokens,
            outputTokens = result.outputTokens,
            thinkingTokens = result.thinkingTokens,
            declined = declined
        )
    }

    /** 会话的配置，然后 TA 的配置，最后全局默认 */
    private fun resolveApiConfig(context: Context, convConfigId: String, taConfigId: String?): ApiConfig? =
        convConfigId.takeIf { it.isNotEmpty() }?.let { DataStore.getApiConfigById(context, it) }
            ?: taConfigId?.takeIf { it.isNotEmpty() }?.let { DataStore.getApiConfigById(context, it) }
            ?: DataStore.getDefaultApiConfig(context)

    /**
     * Persona, preferences, rule and behaviour are added in that order, skipping empty ones and
     * separating the rest with a blank line.
     */
    private fun buildSystemPrompt(context: Context, folder: String): String {
        val sections = mutableListOf<String>()
        WorkspaceManager.readPersonaOrSkip(context, folder).trim().takeIf { it.isNotEmpty() }?.let { sections += it }
        WorkspaceManager.readPreferences(context, folder).trim().takeIf { it.isNotEmpty() }?.let { sections += it }
        WorkspaceManager.readRule(context, folder).trim().takeIf { it.isNotEmpty() }?.let { sections += it }
        WorkspaceManager.readBehavior(context, folder).trim().takeIf { it.isNotEmpty() }?.let { sections += it }
        return sections.joinToString("\n\n")
    }

    /** 例如 90 分钟 → "1 小时 30 分钟"，不到 1 分钟 → "不到 1 分钟" */
    private fun formatElapsed(ms: Long): String {
        // Integer division truncates, so 59 seconds is under 1 minute and 119 seconds counts as 1
        // minute.
        val minutes = ms / 60_000L
        if (minutes < 1) return "不到 1 分钟"
        val days = minutes / (24 * 60)
        val hours = (minutes % (24 * 60)) / 60
        val mins = minutes % 60
        return buildString {
            if (days > 0) append(days).append(" 天")
            if (hours > 0) { if (isNotEmpty()) append(' '); append(hours).append(" 小时") }
            // Minutes appear only when there are no whole days: 1530 minutes gives 1 day and 1
            // hour, and the remaining 30 minutes are dropped.
            if (days == 0L && mins > 0) { if (isNotEmpty()) append(' '); append(mins).append(" 分钟") }
        }
    }
}

/**
 * Replace [placeholder] with [value] on every line of this string, removing any line
 * that contained the placeholder and is blank after the replacement.
 */
internal fun String.replaceOrRemoveLine(placeholder: String, value: String): String =
    lineSequence()
        .map { line ->
            if (line.contains(placeholder)) {
                // "{mood}" alone with an empty value becomes blank and is removed, while "Mood:
                // {mood}" keeps "Mood: " because it is not blank.
                val replaced = line.replace(placeholder, value)
                replaced to replaced.isBlank()
            } else {
                line to false
            }
        }
        .filter { (_, remove) -> !remove }
        .map { (line, _) -> line }
        .joinToString("\n")
