/*
 * Builds prompts and calls the LLM to produce circle content in a conversation's TA voice. Each of
 * the three public entry points renders its template into an inner-monologue user message and
 * hands it to generate. generate resolves the conversation, its TA and an ApiConfig, and assembles
 * the system prompt from the persona, template 1, recent circle moments and a chat hint. It then
 * sends one chat request and classifies the trimmed reply into a CircleResult. A missing
 * conversation or config, or a failed reply, throws; a failure while recording token usage is only
 * logged.
 */
package com.renveren.solme.data.circle

import android.content.Context
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.MomentComment
import com.renveren.solme.data.model.MoodState
import com.renveren.solme.data.remote.BaseLLMClient
import com.renveren.solme.data.remote.ChatResult
import com.renveren.solme.data.remote.LLMClientFactory
import com.renveren.solme.data.remote.UnifiedMessage
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 以会话 TA 的身份生成圈子内容：发动态、评论用户动态、回复评论。
 *
 * 走会话自己的 ApiConfig（没有则用 TA 的，再没有用全局默认）。system prompt = 人设 + 模板 1（圈子说明）
 * + 最近的圈子动态 + 模板 5（刚聊过天时的提示）；user 消息是模板 2 / 3 / 4 渲染后的内心 OS，
 * 也作为 osPrompt 存进结果。TA 回复以 [DECLINE_MARK] 开头表示不想发（declined），评论以 [LIKE_MARK]
 * 开头表示点赞（其后的文字作为附带的评论）。请求失败、没有可用配置时抛出异常，由 CircleWorker 按会话捕获。
 */
object CircleMessageGenerator {

    private const val TAG = "CircleMessageGenerator"
    /**
     * Output token cap passed to every circle chat request.
     */
    private const val MAX_TOKENS = 1000

    /** 模板里约定的「不想发 / 不回」标记 */
    const val DECLINE_MARK = "[跳过]"

    /** 模板里约定的「只点赞」标记 */
    const val LIKE_MARK = "[赞]"

    /**
     * {time} is a plain replace, while mood, behavior and time_since go through
     * replaceOrRemoveLine, in that order.
     */
    suspend fun generateMoment(context: Context, conversationId: String): CircleResult {
        val now = System.currentTimeMillis()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val mood = DataStore.getMoodState(context, conversationId)
        val moodDesc = MoodState.description(mood.mood, mood.intensity, mood.lastChat, context)
        // The slot whose [start, end) window holds the current hour; the sleep slot has no behavior.
        val slots = DataStore.getProactiveConfig(context, conversationId).timeSlots
        // orEmpty turns both "no matching slot" and a null behaviorText into an empty string.
        val behavior = slots.firstOrNull { hour >= it.startHour && hour < it.endHour }?.behaviorText(context).orEmpty()
        val lastOwn = lastTaMomentTime(context, conversationId)
        // Only a positive timestamp counts, so when the TA has no earlier moment (0) the
        // time-since text is empty.
        val timeSince = if (lastOwn > 0) "（距离上次发动态已经过了${formatElapsed(now - lastOwn)}）" else ""

        var prompt = CirclePrompts.getTemplate2(context, conversationId)
            .replace("{time}", SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now)))
        prompt = CirclePrompts.replaceOrRemoveLine(prompt, "{mood}", moodDesc)
        prompt = CirclePrompts.replaceOrRemoveLine(prompt, "{behavior}", behavior)
        prompt = CirclePrompts.replaceOrRemoveLine(prompt, "{time_since}", timeSince)
        return generate(context, conversationId, prompt, CircleAction.POST_MOMENT)
    }

    suspend fun generateComment(context: Context, conversationId: String, moment: Moment): CircleResult {
        val userName = DataStore.getEffectiveUserName(context)
        // A moment posted by the user is attributed using the effective user name instead of its
        // stored authorName.
        val author = if (moment.authorType == AuthorType.USER) userName else moment.authorName
        val prompt = CirclePrompts.getTemplate3(context, conversationId)
            .replace("{user_name}", author)
            .replace("{content}", moment.content)
        return generate(context, conversationId, prompt, CircleAction.COMMENT)
    }

    suspend fun generateReply(
        context: Context,
        conversationId: String,
        moment: Moment,
        comment: MomentComment
    ): CircleResult {
        val userName = DataStore.getEffectiveUserName(context)
        // Same attribution rule as for moments: a user's comment shows the effective user name.
        val author = if (comment.authorType == AuthorType.USER) userName else comment.authorName
        val prompt = CirclePrompts.getTemplate4(context, conversationId)
            .replace("{user_name}", author)
            .replace("{moment}", moment.content)
            .replace("{comment}", comment.content)
        return generate(context, conversationId, prompt, CircleAction.REPLY)
    }

    /**
     * Shared core of the three generate* methods. It runs on the IO dispatcher because it does
     * store reads and the blocking chat call. The osPrompt is sent as the only user message and is
     * also returned in the result.
     */
    private suspend fun generate(
        context: Context,
        conversationId: String,
        osPrompt: String,
        action: CircleAction
    ): CircleResult = withContext(Dispatchers.IO) {
        val conv = DataStore.getConversationById(context, conversationId)
            ?: throw IllegalStateException("conversation not found: $conversationId")
        // An empty taId skips the lookup. ta is also null when the id matches no TA, and then only
        // the conversation's own config or the default remains.
        val ta = conv.taId.takeIf { it.isNotEmpty() }?.let { DataStore.getTAById(context, it) }
        val apiConfig = resolveApiConfig(context, conv.apiConfigId, ta?.apiConfigId)
            ?: throw IllegalStateException("no api config for $conversationId")
        // The workspace folder is the TA's non-blank folder, otherwise the conversation title;
        // persona and usage both use this folder.
        val folder = ta?.workspaceFolder?.takeIf { it.isNotBlank() } ?: conv.title

        val system = buildSystemPrompt(context, conversationId, folder)
        val client = LLMClientFactory.get(apiConfig.apiType)
        val result = client.chat(
            messages = listOf(UnifiedMessage("user", osPrompt)),
            system = system,
            apiConfig = apiConfig,
            maxTokens = MAX_TOKENS
        )
        // The reply is trimmed before the marker checks, so leading whitespace cannot hide [跳过] or
        // [赞].
        val text = result.content.trim()
        // The clients hand failures back as content with these prefixes instead of throwing.
        if (BaseLLMClient.isFailedReply(text)) {
            throw IllegalStateException("circle generation failed: ${text.take(100)}")
        }
        // Usage is recorded for every non-failed reply before classification, so declined replies
        // are counted too.
        recordUsage(context, conversationId, folder, apiConfig, result)

        // Decline is tested first, so "[跳过][赞]..." is a decline even for a comment. LIKE is
        // recognised only for COMMENT: "[赞] 好看" becomes a LIKE result carrying "好看".
        when {
            text.startsWith(DECLINE_MARK) ->
                CircleResult(text.removePrefix(DECLINE_MARK).trim(), action, declined = true, thinking = result.thinking, osPrompt = osPrompt)
            action == CircleAction.COMMENT && text.startsWith(LIKE_MARK) ->
                CircleResult(text.removePrefix(LIKE_MARK).trim(), CircleAction.LIKE, thinking = result.thinking, osPrompt = osPrompt)
            else -> CircleResult(text, action, thinking = result.thinking, osPrompt = osPrompt)
        }
    }

    /** 会话的配置，然后 TA 的配置，最后全局默认 */
    private fun resolveApiConfig(context: Context, convConfigId: String, taConfigId: String?): ApiConfig? =
        convConfigId.takeIf { it.isNotEmpty() }?.let { DataStore.getApiConfigById(context, it) }
            ?: taConfigId?.takeIf { it.isNotEmpty() }?.let { DataStore.getApiConfigById(context, it) }
            ?: DataStore.getDefaultApiConfig(context)

    /**
     * Sections are joined with a blank line between them. The persona is added only when the
     * folder is non-empty and its text is not blank. Template 1 is always included.
     */
    private fun buildSystemPrompt(context: Context, conversationId: String, folder: String): String {
        val sections = mutableListOf<String>()
        if (folder.isNotEmpty()) {
            WorkspaceManager.readPersonaOrSkip(context, folder).trim().takeIf { it.isNotEmpty() }?.let { sections += it }
        }
        sections += CirclePrompts.getTemplate1(context, conversationId).trim()

        // 最近的圈子动态（新的在前），让 TA 知道自己发过什么、对方发过什么
        val limit = CircleScheduler.getContextMoments(context, conversationId)
        // This list also contains the user's moments. Hidden ones are dropped before take, so the
        // limit counts visible moments only. Newest-first order comes from the store.
        val recent = CircleStore.getMomentsByConversation(context, conversationId)
            .filter { !it.hidden }
            .take(limit)
        if (recent.isNotEmpty()) {
            val userName = DataStore.getEffectiveUserName(context)
            // The month/day format is always rendered with the Chinese locale, whatever the device
            // locale is.
            val format = SimpleDateFormat("M月d日 HH:mm", Locale.CHINESE)
            sections += buildString {
                append("【最近的圈子】")
                for (m in recent) {
                    val author = if (m.authorType == AuthorType.USER) userName else m.authorName
                    append('\n').append("- ").append(format.format(Date(m.createdAt))).append(' ')
                        .append(author).append("：").append(m.content)
                }
            }
        }

        val hint = CirclePrompts.buildChatHint(
            context, DataStore.getEffectiveUserName(context), CircleScheduler.getUserLastChatTime(context, conversationId)
        )
        // A blank chat hint adds no section, so no stray blank lines appear.
        if (hint.isNotBlank()) sections += hint
        return sections.joinToString("\n\n")
    }

    private suspend fun recordUsage(
        context: Context,
        conversationId: String,
        folder: String,
        apiConfig: ApiConfig,
        result: ChatResult
    ) {
        try {
            // The usage store belongs to the same workspace folder that supplied the persona.
            val store = ConversationStore.forWorkspace(context, WorkspaceManager.getTAFolder(context, folder))
            store.recordChatUsage(conversationId, apiConfig, result, "circle")
        } catch (e: Exception) {
            SolmeLog.w(TAG, "record token usage failed: ${e.message}")
        }
    }

    /** 该会话 TA 最近一条动态的时间，没有则为 0 */
    private fun lastTaMomentTime(context: Context, conversationId: String): Long =
        CircleStore.getMomentsByConversation(context, conversationId)
            .filter { it.authorType == AuthorType.TA && it.conversationId == conversationId }
            .maxOfOrNull { it.createdAt } ?: 0L

    /** 例如 90 分钟 → "1 小时 30 分钟"，不到 1 分钟 → "不到 1 分钟" */
    private fun formatElapsed(ms: Long): String {
        // Integer division floors the value, so 59,999 ms is 0 minutes and takes the "不到 1 分钟"
        // branch.
        val minutes = ms / 60_000L
        if (minutes < 1) return "不到 1 分钟"
        // For example, 1,530 minutes gives 1 day, 1 hour (90 minutes remain after the day) and 30
        // minutes.
        val days = minutes / (24 * 60)
        val hours = (minutes % (24 * 60)) / 60
        val mins = minutes % 60
        return buildString {
            if (days > 0) append(days).append(" 天")
            if (hours > 0) { if (isNotEmpty()) append(' '); append(hours).append(" 小时") }
            // Minutes are shown only under one day, and zero parts are skipped: 1,530 minutes
            // gives "1 天 1 小时", and 120 minutes gives "2 小时".
            if (days == 0L && mins > 0) { if (isNotEmpty()) append(' '); append(mins).append(" 分钟") }
        }
    }
}
