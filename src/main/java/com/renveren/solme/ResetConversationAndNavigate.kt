/*
 * Wipes a conversation's messages while keeping the conversation itself, then returns to the
 * Messages tab. On the IO dispatcher it deletes the message files, clears the SQLite messages in
 * the TA's workspace, marks the conversation read, resets its tool-call history, and saves it with
 * an empty last message and a new timestamp before notifying listeners. Navigation waits until all
 * of that has finished.
 */
package com.renveren.solme

import android.content.Context
import androidx.navigation.NavHostController
import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.memory.SolmeDatabase
import com.renveren.solme.data.local.memory.search.VectorSearchManager
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.components.BottomNavItem
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resetConversationAndNavigate(
    navController: NavHostController,
    context: Context,
    convId: String
) {
    withContext(Dispatchers.IO) {
        // 1. 删除消息文件（保留 Conversation）
        DataStore.deleteMessages(context, convId)
        
        // 2. 清空 SQLite 会话消息（保留会话配置作为最小占位）
        val conversation = DataStore.getConversationById(context, convId)
        val taId = conversation?.taId.orEmpty()
        val workspaceFolder = if (taId.isNotEmpty()) {
            DataStore.getTAById(context, taId)?.workspaceFolder.orEmpty()
        } else ""
        // With no TA or no workspace folder, the SQLite step is skipped.
        if (workspaceFolder.isNotEmpty()) {
            try {
                val taDir = WorkspaceManager.getTAFolder(context, workspaceFolder)
                // Both handles for this workspace are closed before its messages are cleared.
                SolmeDatabase.close(taDir)
                VectorSearchManager.close(taDir)
                ConversationStore.forWorkspace(context, taDir).clearMessagesButKeepSession(convId)
            } catch (e: Exception) {
                // Failures are only logged, so the later reset steps still run.
                SolmeLog.e("MainActivity", "clear conversation messages failed", e)
            }
        }
        
        // 清除未读状态
        DataStore.markConversationRead(context, convId)
        
        // 清除 Agent 内存会话状态
        ToolCallHistoryStore.reset(convId)
        
        // 保留 Conversation 对象，只重置最后消息
        conversation?.let {
            // A conversation that was not found earlier is not recreated here.
            DataStore.saveConversation(context, it.copy(
                updatedAt = System.currentTimeMillis(),
                lastMessage = ""
            ))
        }
        
        // 通知变化
        DataChangeNotifier.notifyConversationChanged(convId)
    }
    
    // 导航到 Messages 页面
    navController.popBackStack(BottomNavItem.Messages.route, false, false)
}
