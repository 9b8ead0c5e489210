package com.renveren.solme.ui.chat

import com.renveren.solme.R
import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolRegistry
import com.renveren.solme.agent.ToolResult
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.workspace.WorkspaceManager
import kotlinx.coroutines.delay

/**
 * Runs a tool with empty arguments and records the call in the conversation's tool call history.
 * The running state is shown for 1200ms before execution; the finished call then replaces it in
 * the history.
 *
 * @param toolName tool to run
 */
internal suspend fun ChatViewModel.runToolCallTest(toolName: String, conversationId: String) {
    // An unknown tool sets a localized error and returns before anything is written to the
    // history.
    val tool = ToolRegistry.getTool(toolName) ?: run {
        _error.value = context.getString(R.string.chat_tool_not_found, toolName)
        return
    }
    // A missing conversation returns without setting an error.
    val conv = DataStore.getConversationById(context, conversationId) ?: return
    val ta = conv.taId.takeIf { it.isNotEmpty() }?.let { DataStore.getTAById(context, it) }
    // Folder name falls back from the TA's workspace folder to the conversation title to the
    // conversation id; empty strings count as absent.
    val taFolder = ta?.workspaceFolder?.takeIf { it.isNotEmpty() }
        ?: conv.title?.takeIf { it.isNotEmpty() }
        ?: conversationId
    val workspaceDir = WorkspaceManager.getTAFolder(context, taFolder)
    val toolContext = ToolContext(
        appContext = context,
        conversationId = conversationId,
        workspaceFolder = taFolder,
        workspaceDir = workspaceDir
    )

    // Use the last message as the trigger
    val lastMsgId = _messages.value.lastOrNull()?.id
    val SIM_ARGS = "{}"
    val DELAY_MS = 1200L

    // 1. Tool call in progress
    val runningInfo = ToolCallInfo(toolName, SIM_ARGS, null, ToolCallStatus.RUNNING, lastMsgId)
    ToolCallHistoryStore.setActive(conversationId, runningInfo)
    delay(DELAY_MS)

    // 2. Tool call completed
    val result = try {
        tool.execute(SIM_ARGS, toolContext)
    } catch (e: Exception) {
        // An exception becomes a failed result, so the finished state is still shown and the
        // active call still cleared.
        ToolResult.fail(context.getString(R.string.chat_tool_test_exception, e.message ?: e.toString()))
    }
    val processText = if (result.success) result.content else result.error
    val status = if (result.success) ToolCallStatus.SUCCESS else ToolCallStatus.FAILED
    val doneInfo = ToolCallInfo(toolName, SIM_ARGS, processText, status, lastMsgId)
    // The finished call moves from active to the history, so its bubble counts it once.
    ToolCallHistoryStore.setActive(conversationId, null)
    ToolCallHistoryStore.append(conversationId, doneInfo)
}
