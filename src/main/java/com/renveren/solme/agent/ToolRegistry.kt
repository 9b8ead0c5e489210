/*
 * Keeps the fixed set of tools the agent can call, looks them up by name, and turns a chosen list
 * into function-type tool definitions for a request. Whether a tool is on is decided per
 * conversation from a SharedPreferences file. Three names are forced on, four are off unless
 * switched on, and every other name is on unless switched off. Every read and write goes through
 * getPrefs, so blank conversation ids share one global file while other ids each get their own.
 */
package com.renveren.solme.agent

import android.content.Context
import android.content.SharedPreferences

import com.renveren.solme.agent.tools.AppUsageTool
import com.renveren.solme.agent.tools.GetMessageContextTool
import com.renveren.solme.agent.tools.GrantDiaryAccessTool
import com.renveren.solme.agent.tools.MemoryGetTool
import com.renveren.solme.agent.tools.MemorySearchTool
import com.renveren.solme.agent.tools.SchedulerCancelTool
import com.renveren.solme.agent.tools.SchedulerCreateTool
import com.renveren.solme.agent.tools.SchedulerListTool
import com.renveren.solme.agent.tools.SendStickerTool
import com.renveren.solme.agent.tools.WebFetchTool
import com.renveren.solme.agent.tools.WebSearchTool
import com.renveren.solme.data.remote.ToolDefinition
import com.renveren.solme.data.remote.ToolFunction

object ToolRegistry {

    private val tools: List<Tool> = listOf(
        MemorySearchTool,
        MemoryGetTool,
        GetMessageContextTool,
        SchedulerCreateTool,
        SchedulerListTool,
        SchedulerCancelTool,
        WebSearchTool,
        WebFetchTool,
        AppUsageTool,
        GrantDiaryAccessTool,
        SendStickerTool
    )

    /**
     * Built once from tools; if two tools shared a name, associateBy would keep the later one.
     */
    private val toolMap: Map<String, Tool> = tools.associateBy { it.name }

    private const val PREF_PREFIX = "enabled_tools_"
    private const val GLOBAL_PREF = "enabled_tools"

    /** 强制启用的工具（不受配置控制） */
    private val alwaysEnabledTools = setOf("memory_search", "memory_get", "get_message_context")

    /** 默认关闭的工具 */
    private val defaultDisabledTools = setOf("web_search", "web_fetch", "get_app_usage", "send_sticker")

    fun getAllTools(): List<Tool> = tools

    fun getTool(name: String): Tool? = toolMap[name]

    /** 获取该对话中已启用的工具列表 */
    fun getEnabledTools(context: Context, conversationId: String): List<Tool> {
        val prefs = getPrefs(context, conversationId)
        // Keeps the order of tools. A stored value is ignored for forced-on names; otherwise the
        // default used when nothing is stored depends on membership in defaultDisabledTools.
        return tools.filter { tool ->
            if (tool.name in alwaysEnabledTools) true
            else if (tool.name in defaultDisabledTools) prefs.getBoolean(tool.name, false)
            else prefs.getBoolean(tool.name, true)
        }
    }

    /** 判断某个工具在该对话中是否启用 */
    fun isToolEnabled(context: Context, conversationId: String, toolName: String): Boolean {
        if (toolName in alwaysEnabledTools) return true
        val prefs = getPrefs(context, conversationId)
        // Same rule as getEnabledTools: with nothing stored, "web_search" gives false, while a
        // name in neither set, even one not registered, gives true.
        return prefs.getBoolean(toolName, toolName !in defaultDisabledTools)
    }

    /** 设置某个工具的启用状态 */
    fun setToolEnabled(context: Context, conversationId: String, toolName: String, enabled: Boolean) {
        val prefs = getPrefs(context, conversationId)
        // apply updates the in-memory values at once and writes to disk later, so a read right
        // after sees the new value; storing a value for a forced-on name changes nothing on read.
        prefs.edit().putBoolean(toolName, enabled).apply()
    }

    /** 将工具列表转为 function 类型的工具定义 */
    fun toToolDefinitions(tools: List<Tool>): List<ToolDefinition> {
        return tools.map { tool ->
            ToolDefinition(
                "function",
                ToolFunction(
                    name = tool.name,
                    description = tool.description,
                    parameters = tool.parameters
                )
            )
        }
    }

    private fun getPrefs(context: Context, conversationId: String): SharedPreferences {
        // isBlank also catches whitespace-only ids; id "42" maps to the file "enabled_tools_42",
        // and such a file never falls back to the global one.
        return if (conversationId.isBlank()) {
            context.getSharedPreferences(GLOBAL_PREF, Context.MODE_PRIVATE)
        } else {
            context.getSharedPreferences("$PREF_PREFIX$conversationId", Context.MODE_PRIVATE)
        }
    }
}
