/*
 * Decides what status line, if any, the chat shows for a tool call in each state. Built-in texts
 * are string resource ids keyed by tool name and are resolved through the Context, so they follow
 * the current locale. Per-conversation overrides for visibility and for the three texts live in
 * SharedPreferences under keys built from the tool name. resolveDisplayText is the entry point: it
 * checks visibility first, then custom text filled out with defaults, then built-in text, else
 * returns nothing.
 */
package com.renveren.solme.agent

import android.content.Context
import android.content.SharedPreferences

import com.renveren.solme.R

/**
 * 工具状态展示配置
 * 管理每个工具在聊天界面的状态文本、可见性
 */
object ToolStatusConfig {

    /**
     * The per-conversation file name is this prefix plus the id, e.g. "tool_status_42"; blank ids
     * use GLOBAL_PREF.
     */
    private const val PREF_PREFIX = "tool_status_"
    private const val GLOBAL_PREF = "tool_status_global"

    /** 每个工具的默认显示文本（字符串资源引用） */
    data class StatusTextRes(
        val running: Int,
        val success: Int,
        val failed: Int
    )

    /** 每个工具的默认显示文本 */
    private val DEFAULT_STATUS_TEXT_RES: Map<String, StatusTextRes> = mapOf(
        "memory_search" to StatusTextRes(R.string.tool_status_memory_search_running, R.string.tool_status_memory_search_success, R.string.tool_status_memory_search_failed),
        "memory_get" to StatusTextRes(R.string.tool_status_memory_get_running, R.string.tool_status_memory_get_success, R.string.tool_status_memory_get_failed),
        "scheduler_create" to StatusTextRes(R.string.tool_status_scheduler_create_running, R.string.tool_status_scheduler_create_success, R.string.tool_status_scheduler_create_failed),
        "scheduler_list" to StatusTextRes(R.string.tool_status_scheduler_list_running, R.string.tool_status_scheduler_list_success, R.string.tool_status_scheduler_list_failed),
        "scheduler_cancel" to StatusTextRes(R.string.tool_status_scheduler_cancel_running, R.string.tool_status_scheduler_cancel_success, R.string.tool_status_scheduler_cancel_failed),
        "web_search" to StatusTextRes(R.string.tool_status_web_search_running, R.string.tool_status_web_search_success, R.string.tool_status_web_search_failed),
        "web_fetch" to StatusTextRes(R.string.tool_status_web_fetch_running, R.string.tool_status_web_fetch_success, R.string.tool_status_web_fetch_failed),
        "get_app_usage" to StatusTextRes(R.string.tool_status_get_app_usage_running, R.string.tool_status_get_app_usage_success, R.string.tool_status_get_app_usage_failed),
        "get_message_context" to StatusTextRes(R.string.tool_status_get_message_context_running, R.string.tool_status_get_message_context_success, R.string.tool_status_get_message_context_failed),
        "grant_diary_access" to StatusTextRes(R.string.tool_status_grant_diary_access_running, R.string.tool_status_grant_diary_access_success, R.string.tool_status_grant_diary_access_failed),
        "send_sticker" to StatusTextRes(R.string.tool_status_send_sticker_running, R.string.tool_status_send_sticker_success, R.string.tool_status_send_sticker_failed),
    )

    /**
     * Returns resource ids only; callers must resolve them with a Context.
     */
    fun getDefaultStatusTextRes(toolName: String): StatusTextRes? = DEFAULT_STATUS_TEXT_RES[toolName]

    fun getAllDefaultStatusTextRes(): Map<String, StatusTextRes> = DEFAULT_STATUS_TEXT_RES

    /**
     * 判断某个工具在该对话中是否显示状态
     * 默认显示
     */
    fun isToolStatusVisible(context: Context, conversationId: String, toolName: String): Boolean {
        val prefs = getPrefs(context, conversationId)
        // The key is "<tool>_visible"; with nothing stored, a tool is shown.
        return prefs.getBoolean("${toolName}_visible", true)
    }

    /**
     * 设置某个工具是否显示状态
     */
    fun setToolStatusVisible(context: Context, conversationId: String, toolName: String, visible: Boolean) {
        getPrefs(context, conversationId).edit()
            .putBoolean("${toolName}_visible", visible).apply()
    }

    /**
     * 获取某个工具的自定义状态文本
     * 返回 null 表示使用默认文本
     */
    fun getCustomStatusText(context: Context, conversationId: String, toolName: String): StatusText? {
        val prefs = getPrefs(context, conversationId)
        val running = prefs.getString("${toolName}_text_running", null)
        val success = prefs.getString("${toolName}_text_success", null)
        val failed = prefs.getString("${toolName}_text_failed", null)
        // Custom text is absent only when none of the three keys is stored; one stored key is
        // enough to build a full StatusText.
        if (running == null && success == null && failed == null) return null
        // Gaps are filled from the tool's localized built-in text or, for a name without one, from
        // the generic chat_status_*_default strings, so every field is set.
        val defaults = getDefaultStatusTextLocalized(context, toolName)
            ?: StatusText(context.getString(R.string.chat_status_running_default), context.getString(R.string.chat_status_success_default), context.getString(R.string.chat_status_failed_default))
        return StatusText(
            running = running ?: defaults.running,
            success = success ?: defaults.success,
            failed = failed ?: defaults.failed
        )
    }

    /**
     * 设置 / 清除某个工具的自定义状态文本
     * 传入 null 表示恢复默认
     */
    fun setCustomStatusText(context: Context, conversationId: String, toolName: String, text: StatusText?) {
        val prefs = getPrefs(context, conversationId)
        // Clearing removes all three keys, so getCustomStatusText returns null again; saving
        // writes all three, so a later read needs no fallbacks for this tool.
        if (text == null) {
            prefs.edit()
                .remove("${toolName}_text_running")
                .remove("${toolName}_text_success")
                .remove("${toolName}_text_failed")
                .apply()
        } else {
            prefs.edit()
                .putString("${toolName}_text_running", text.running)
                .putString("${toolName}_text_success", text.success)
                .putString("${toolName}_text_failed", text.failed)
                .apply()
        }
    }

    /**
     * 获取实际展示用的状态文本
     * 自定义 → 默认值 → 无
     */
    fun resolveDisplayText(context: Context, conversationId: String, toolName: String, status: ToolCallStatus): String? {
        val visible = isToolStatusVisible(context, conversationId, toolName)
        // A hidden tool shows nothing, even if custom text is set.
        if (!visible) return null

        val custom = getCustomStatusText(context, conversationId, toolName)
        // With no custom text and no built-in entry, e.g. a tool name missing from
        // DEFAULT_STATUS_TEXT_RES, nothing is shown.
        val texts = custom ?: getDefaultStatusTextLocalized(context, toolName) ?: return null

        // This when has no else branch, so every ToolCallStatus value must have a case here.
        return when (status) {
            ToolCallStatus.RUNNING -> texts.running
            ToolCallStatus.SUCCESS -> texts.success
            ToolCallStatus.FAILED -> texts.failed
        }
    }

    data class StatusText(
        val running: String,
        val success: String,
        val failed: String
    )

    private fun getDefaultStatusTextLocalized(context: Context, toolName: String): StatusText? {
        /**
         * Strings are looked up on each call, so the result follows the Context's current
         * configuration.
         */
        val res = DEFAULT_STATUS_TEXT_RES[toolName] ?: return null
        return StatusText(
            running = context.getString(res.running),
            success = context.getString(res.success),
            failed = context.getString(res.failed)
        )
    }

    private fun getPrefs(context: Context, conversationId: String): SharedPreferences {
        // Same blank-id scheme as ToolRegistry.getPrefs but with different file names, so tool
        // enablement and status display settings never share a file.
        return if (conversationId.isBlank()) {
            context.getSharedPreferences(GLOBAL_PREF, Context.MODE_PRIVATE)
        } else {
            context.getSharedPreferences("$PREF_PREFIX$conversationId", Context.MODE_PRIVATE)
        }
    }
}
