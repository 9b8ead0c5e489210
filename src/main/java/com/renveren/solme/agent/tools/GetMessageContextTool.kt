/*
 * Answers an agent tool call by showing the stored conversation around one message. It reads the
 * target message to learn its session and sequence number, then loads a window of sequence numbers
 * around it from the workspace database. Each user or assistant row is rendered as a labelled text
 * block, with the target message marked. Speaker labels come from the stored user name and from a
 * persona or TA name. The work runs on the IO dispatcher, and thrown exceptions are logged and
 * returned as a failed ToolResult.
 */
package com.renveren.solme.agent.tools

import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolResult
import com.renveren.solme.agent.getInt
import com.renveren.solme.agent.parseToolArguments
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.SolmeDatabase
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GetMessageContextTool : Tool {
    private const val NAME = "get_message_context"
    private const val TAG = "GetMessageContext"

    override val name = NAME
    override val description = """查看指定消息前后的对话记录。当用户引用了一条消息（引用格式中的 #数字 是消息ID），如果你需要了解该消息的上下文，使用此工具查看。

参数：
- message_id：消息ID（引用格式中的 #数字）
- before：查看该消息之前多少条消息（默认3）
- after：查看该消息之后多少条消息（默认3）"""
    /**
     * JSON-Schema-style description of the arguments, in which only message_id is required.
     */
    override val parameters = mapOf(
        "type" to "object",
        "properties" to mapOf(
            "message_id" to mapOf(
                "type" to "integer",
                "description" to "消息ID（引用格式中的 #数字）"
            ),
            "before" to mapOf(
                "type" to "integer",
                "description" to "查看该消息之前多少条消息（默认3）",
                "default" to 3
            ),
            "after" to mapOf(
                "type" to "integer",
                "description" to "查看该消息之后多少条消息（默认3）",
                "default" to 3
            )
        ),
        "required" to listOf("message_id")
    )

    override suspend fun execute(arguments: String, context: ToolContext): ToolResult = withContext(Dispatchers.IO) {
        try {
            val args = parseToolArguments(arguments)
            // Accepts either a number or a numeric string; any other type or text yields a failure
            // result, and fractional numbers are truncated by toLong.
            val messageId = when (val v = args["message_id"]) {
                is Number -> v.toLong()
                is String -> v.toLongOrNull()
                else -> null
            } ?: return@withContext ToolResult.fail("message_id 参数无效")
            // When getInt yields null, the window falls back to 5 messages on each side.
            val before = args.getInt("before") ?: 5
            val after = args.getInt("after") ?: 5

            val dao = SolmeDatabase.get(context.appContext, context.workspaceDir).messageDao()

            // Find the target message to get session_id and seq
            val targetMsg = dao.getById(messageId)
                ?: return@withContext ToolResult.fail("消息 #$messageId 不存在（可能已被删除）")

            val sessionId = targetMsg.sessionId
            val targetSeq = targetMsg.seq
            // Clamped so the window never starts below 0, e.g. seq 2 with before 5 gives startSeq
            // 0 and endSeq 7, then a requested range of 0 to 8.
            val startSeq = (targetSeq - before).coerceAtLeast(0)
            val endSeq = targetSeq + after

            // getRange stops before its end, hence endSeq + 1.
            val messages = dao.getRange(sessionId, startSeq, endSeq + 1)

            // An empty window means nothing in the session fell in range, which is reported as a
            // failure rather than an empty success.
            if (messages.isEmpty()) {
                return@withContext ToolResult.fail("未找到消息 #$messageId 周围的对话记录")
            }

            val userName = DataStore.getEffectiveUserName(context.appContext)
            // Placeholder persona names fall back to the conversation's TA name
            val taName = WorkspaceManager.readPersonaName(context.appContext, context.workspaceDir.name)
                ?.takeUnless { it == "AI 人设" || it == "AI人设" }
                ?: run {
                    // Looks for the conversation whose id equals the message's session id; if
                    // there is none, or it has no TA, the label is plain TA.
                    val conv = DataStore.getAllConversations(context.appContext).find { it.id == sessionId }
                    conv?.taId?.let { DataStore.getTAById(context.appContext, it)?.name } ?: "TA"
                }

            val sb = StringBuilder()
            sb.append("消息 #$messageId 的上下文（共 ${messages.size} 条）：\n\n")
            for (msg in messages) {
                val speaker = when (msg.role) {
                    "user" -> userName
                    "assistant" -> taName
                    else -> "系统"
                }
                val marker = if (msg.id == messageId) " ← 被引用的消息" else ""
                // Speaker and marker are computed before this check, so the 系统 label only reaches
                // roles other than user, assistant and system; system rows and context summaries
                // never appear in the text.
                if (msg.role == "system" || msg.messageType == "context_summary") continue
                // Only the first 500 characters are shown, so a 620-character message is cut and
                // flagged as truncated.
                sb.append("[$speaker]$marker: ${msg.content.take(500)}")
                if (msg.content.length > 500) {
                    sb.append("...(内容过长已截断)")
                }
                sb.append("\n\n")
            }

            // trim drops the trailing blank lines left by the last block.
            ToolResult.success(sb.toString().trim())
        } catch (e: Exception) {
            // Logged with the stack trace, then surfaced to the agent using the exception message
            // or, if absent, its string form.
            SolmeLog.e(TAG, "Error getting message context", e)
            ToolResult.fail("获取消息上下文失败: ${e.message ?: e.toString()}")
        }
    }
}
