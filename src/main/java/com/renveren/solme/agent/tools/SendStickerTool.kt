/*
 * Lets the agent send a sticker from the conversation's enabled packs, matched by a name or mood
 * keyword, and saves it as an assistant message. execute runs on the IO dispatcher in a fixed
 * order: parse the arguments, load the enabled packs and their stickers, match the query, reserve
 * a per-reply slot with StickerRateLimiter, check the cooldown against recent history, then append
 * the message. The slot is reserved before the cooldown check and handed back when the cooldown or
 * the save fails, so a rejected send does not use up the reply's allowance. Every failure path
 * returns ToolResult.fail with a reason for the model instead of throwing.
 */
package com.renveren.solme.agent.tools

import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolResult
import com.renveren.solme.agent.getString
import com.renveren.solme.agent.parseToolArguments
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.sticker.StickerConfig
import com.renveren.solme.data.local.sticker.StickerEntity
import com.renveren.solme.data.local.sticker.StickerStore
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 表情包发送工具。
 *
 * - 工具按表情名查找（精确 > 模糊 > 按 description 匹配）
 * - 频率限制：1. 单次回复最多 N 个 2. 距上次表情至少间隔 M 条普通 assistant 消息
 */
object SendStickerTool : Tool {

    private const val TAG = "SendStickerTool"

    override val name: String = "send_sticker"
    override val description: String = """
        发送一个表情包（图片表情）给对方。

        使用方法：
        - name: 表情名字或情绪关键词（如"开心"、"无语"、"晚安"），会自动匹配最合适的表情

        使用建议：
        - 想表达情绪、活跃气氛、或文字难以传达感受时使用
        - 适度使用，不要每条回复都发；一条回复通常发一个就够了
        - 表情包不能替代文字，通常配合文字一起发
        - 发送成功后不要在文字里重复描述这个表情
    """.trimIndent()

    /**
     * JSON-schema style argument description, with "name" as the only property and required.
     */
    override val parameters: Map<String, Any> = mapOf(
        "type" to "object",
        "properties" to mapOf(
            "name" to mapOf(
                "type" to "string",
                "description" to "表情名字或情绪关键词（如\"开心\"、\"无语\"、\"晚安\"）"
            )
        ),
        "required" to listOf("name")
    )

    override suspend fun execute(arguments: String, context: ToolContext): ToolResult =
        withContext(Dispatchers.IO) {
            try {
                val args = parseToolArguments(arguments)
                // A missing name fails before any config or store is read.
                val query = args.getString("name")
                    ?: return@withContext ToolResult.fail("name 参数必填（表情名字或情绪关键词）")

                // 1. 检查当前对话启用的表情包
                val enabledPacks = StickerConfig.getEnabledPacks(context.appContext, context.conversationId)
                if (enabledPacks.isEmpty()) {
                    return@withContext ToolResult.fail("当前对话没有启用任何表情包，无法发送")
                }

                // 2. 查询启用的表情
                val stickers = StickerStore.getStickersByPacks(
                    context.appContext,
                    enabledPacks.toList()
                )
                if (stickers.isEmpty()) {
                    return@withContext ToolResult.fail("启用的表情包里没有表情，无法发送")
                }

                // 3. 匹配表情
                val matched = matchSticker(query, stickers)
                if (matched == null) {
                    // At most ten stickers are listed, each with its description in brackets when
                    // it is not blank; with 25 stickers the hint has ten lines and then "...等共 25
                    // 个".
                    val hint = stickers.take(10).joinToString("\n") { "- ${it.name}" + (if (it.description.isNotBlank()) "（${it.description}）" else "") }
                    val more = if (stickers.size > 10) "\n...等共 ${stickers.size} 个" else ""
                    return@withContext ToolResult.fail(
                        "没有找到匹配 \"$query\" 的表情。可用表情（部分）：\n$hint$more"
                    )
                }

                // 4. 频率检查
                val maxPerReply = StickerConfig.getMaxPerReply(context.appContext, context.conversationId)
                // The slot is taken before the cooldown check, so every later failure path must
                // release it, as the cooldown and save-failure branches do.
                if (!StickerRateLimiter.tryAcquire(context.conversationId, maxPerReply)) {
                    return@withContext ToolResult.fail(
                        "本次回复已达表情上限（$maxPerReply 个），请直接用文字回复，不要再调用 send_sticker"
                    )
                }
                val cooldown = StickerConfig.getCooldownMessages(context.appContext, context.conversationId)
                // A cooldown of zero or less skips reading history entirely.
                if (cooldown > 0 && !checkCooldown(context, cooldown)) {
                    StickerRateLimiter.release(context.conversationId)
                    return@withContext ToolResult.fail(
                        "表情发送太频繁了（需间隔 $cooldown 条消息），这次请用文字表达"
                    )
                }

                // 5. 落库
                val store = ConversationStore.forWorkspace(context.appContext, context.workspaceDir)
                // The message text is only a readable marker; the real link is stickerId, which
                // checkCooldown later uses to tell sticker messages from plain ones.
                val marker = stickerMarker(matched.name)
                val seq = store.appendMessage(
                    sessionId = context.conversationId,
                    role = MessageRole.ASSISTANT,
                    content = marker,
                    stickerId = matched.id
                )

                // 如果 seq = -1，落库失败，释放 slot
                if (seq == -1L) {
                    StickerRateLimiter.release(context.conversationId)
                    return@withContext ToolResult.fail("表情消息保存失败，请稍后再试")
                }

                SolmeLog.d(TAG, "[${context.conversationId}] sticker sent: ${matched.name} (seq=$seq)")
                // Listeners are notified only after the message has been stored.
                DataChangeNotifier.notifyConversationChanged(context.conversationId)

                ToolResult.success("✅ 已发送表情包「${matched.name}」")
            } catch (e: Exception) {
                ToolResult.fail("发送表情包失败: ${e.message ?: e.toString()}")
            }
        }

    /** 模糊匹配：精确 > 名字包含 > 描述包含；同一级别取最新创建的 */
    private fun matchSticker(query: String, stickers: List<StickerEntity>): StickerEntity? {
        // The tiers are tried in order, and within a tier the newest by createdAt wins. The second
        // tier matches either way round, so the query "很开心" finds a sticker named "开心". A blank
        // query trims to an empty string, which every name contains, so it returns the newest
        // sticker.
        val q = query.trim()
        return stickers
            .filter { it.name.equals(q, ignoreCase = true) }.maxByOrNull { it.createdAt }
            ?: stickers.filter { it.name.contains(q, ignoreCase = true) || q.contains(it.name) }.maxByOrNull { it.createdAt }
            ?: stickers.filter { it.description.contains(q, ignoreCase = true) }.maxByOrNull { it.createdAt }
    }

    /**
     * 检查冷却间隔：最近一次表情之后，至少有 [cooldown] 条 assistant 纯文本消息（stickerId == null）。
     */
    private suspend fun checkCooldown(context: ToolContext, cooldown: Int): Boolean {
        try {
            val store = ConversationStore.forWorkspace(context.appContext, context.workspaceDir)
            // indexOfLast below treats the end of this list as the most recent message.
            val recent = store.getRecentMessages(context.conversationId, COOLDOWN_LOOKBACK)
            if (recent.isEmpty()) return true

            // 找最近一次表情发送的位置
            val lastStickerIdx = recent.indexOfLast { it.stickerId != null }
            // A sticker older than the lookback window counts as no sticker and does not block.
            if (lastStickerIdx == -1) return true  // 历史没有表情，放行

            // 统计这之后的普通消息数
            val after = recent.subList(lastStickerIdx + 1, recent.size)
            // User messages are not counted. With cooldown 2, an assistant text, a user message
            // and another assistant text after the last sticker give plainCount 2, so the send is
            // allowed.
            val plainCount = after.count { it.role == "assistant" && it.stickerId == null }

            return plainCount >= cooldown
        } catch (e: Exception) {
            SolmeLog.w(TAG, "cooldown check failed, allow by default", e)
            return true  // 检查失败就放行
        }
    }

    /**
     * Size of the history window scanned for the cooldown; a cooldown larger than this can still
     * be met, because a sticker that drops out of the window is no longer seen.
     */
    private const val COOLDOWN_LOOKBACK = 50
}
