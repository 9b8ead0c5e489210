package com.renveren.solme.agent.tools

import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolResult
import com.renveren.solme.agent.getInt
import com.renveren.solme.agent.getString
import com.renveren.solme.agent.parseToolArguments
import com.renveren.solme.data.local.memory.DiaryAccessManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Grant diary access tool - allows the AI to decide whether to grant or revoke diary visibility.
 *
 * Every grant/revoke call is made with the current conversation id.
 *
 * ## Grant/revoke semantics
 * - grant (default): add dates to allowed set. Does not affect already-allowed dates
 * - revoke: remove the given dates from the allowed set (agent "locks" diary)
 * - No dates + grant: update duration only, keep existing allowed scope
 * - Empty dates + grant: grant all diaries
 * - dates + grant: add the specified dates to the existing allowed set
 */
object GrantDiaryAccessTool : Tool {

    override val name = "grant_diary_access"

    override val description = """授予或撤销用户查看你私人日记的权限。仅在用户明确请求且你决定同意时调用。

使用前建议先用 memory_search（传 file_filter="diary"）了解自己写了哪些日记，再决定授权范围。

参数：
- action: 操作类型。grant（默认）= 授权/追加授权并更新时长；revoke = 撤销部分日期的授权（锁定）
- dates: 操作的日期列表（格式 yyyy-MM-dd，如 ["2026-08-04"]）。
  grant 时不传 dates = 保持现有授权范围只更新时长（当前无授权时会失败）
  grant 传空数组 [] = 授权全部日记；grant 传具体日期 = 在已有授权上追加这些日期
  revoke 时必须传具体日期，用于锁定这些日记
- duration_minutes: 阅读有效期（分钟），默认 10，可传 0
- duration_seconds: 额外秒数（与 duration_minutes 叠加），支持秒级授权如 30 秒（分钟传 0 秒传 30）
  注意：授权 1 篇时务必传具体的 dates，不要传空数组，否则会打开全部日记"""

    override val parameters = mapOf(
        "type" to "object",
        "properties" to mapOf(
            "action" to mapOf(
                "type" to "string",
                "enum" to listOf("grant", "revoke"),
                "description" to "grant（默认）= 授权/追加授权；revoke = 撤销部分日期授权（锁定）"
            ),
            "dates" to mapOf(
                "type" to "array",
                "items" to mapOf("type" to "string"),
                "description" to "操作的日记日期列表（格式 yyyy-MM-dd）。grant 不传=只更新时长；空数组=授权全部；具体日期=追加。revoke 必填具体日期"
            ),
            "duration_minutes" to mapOf(
                "type" to "integer",
                "description" to "阅读有效期（分钟），默认 10，可传 0 配合 duration_seconds"
            ),
            "duration_seconds" to mapOf(
                "type" to "integer",
                "description" to "额外秒数（与 duration_minutes 叠加），默认 0。例如 30 秒 = duration_minutes 0 + duration_seconds 30"
            )
        )
    )

    override suspend fun execute(arguments: String, context: ToolContext): ToolResult = withContext(Dispatchers.IO) {
        try {
            val args = parseToolArguments(arguments)
            val action = args.getString("action") ?: "grant"
            // Presence of the key, not its content, picks the branch. An absent key only extends
            // the duration, while a present key, even an empty list, goes to grantMs.
            val datesProvided = args.containsKey("dates")
            val datesArg = args["dates"]
            // A single string is treated as a one-date list; any other non-array value as an empty list.
            val datesRaw = when (datesArg) {
                is List<*> -> datesArg
                is String -> listOf(datesArg)
                else -> emptyList<Any>()
            }
            // Non-string and blank entries are dropped, so a list holding only blanks ends up
            // empty.
            val dates = datesRaw.mapNotNull { it as? String }.filter { it.isNotBlank() }
            val minutes = args.getInt("duration_minutes") ?: 10
            val seconds = args.getInt("duration_seconds") ?: 0

            // Any action other than "revoke", including unknown values, is handled as a grant.
            when (action) {
                "revoke" -> {
                    // Revoke: specific dates -> lock from allowedDates
                    if (dates.isEmpty()) {
                        // Revoke needs specific dates, so an absent or empty list fails here
                        // before the manager is called.
                        return@withContext ToolResult.fail("revoke 操作必须传 dates（要锁定的日期列表）")
                    }
                    val result = DiaryAccessManager.revokeDates(
                        context.appContext, context.conversationId, dates
                    )
                    ToolResult.success("$result。\n你可以在对话里告诉用户这个结果，并用你自己的语气回应。")
                }

                else -> {
                    if (dates.isEmpty() && datesRaw.isNotEmpty()) {
                        return@withContext ToolResult.fail("dates 中没有有效的日期（格式 yyyy-MM-dd）")
                    }
                    // Grant: merge into allowedDates + update duration
                    val durationMs = (minutes.coerceAtLeast(0) * 60L + seconds.coerceAtLeast(0)) * 1000L
                    // The duration above clamps both parts at zero and multiplies in Long. For
                    // example, the default 10 minutes gives 600000 ms, and 0 minutes plus 30
                    // seconds gives 30000 ms. A null from grantDurationOnly is reported as a
                    // failure with no grant made.
                    val result = if (!datesProvided) {
                        // No dates: keep existing scope, update duration only
                        DiaryAccessManager.grantDurationOnly(
                            context.appContext, context.conversationId, durationMs
                        ) ?: return@withContext ToolResult.fail(
                            "当前没有已授权的日记，请先传 dates 指定要授权哪些日期"
                        )
                    } else {
                        // dates provided (possibly empty = all, non-empty = specific)
                        DiaryAccessManager.grantMs(
                            context.appContext, context.conversationId, dates, durationMs, true
                        )
                    }
                    ToolResult.success("$result。\n你可以在对话里告诉用户这个结果，并用你自己的语气回应。")
                }
            }
        } catch (e: Exception) {
            // Failures from parsing or the manager come back as a failed result instead of
            // propagating out of the tool.
            ToolResult.fail("操作日记权限失败: ${e.message ?: e.toString()}")
        }
    }
}
