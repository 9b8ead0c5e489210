/*
 * Works out which workspace folder holds a conversation and reads all of that conversation's
 * stored messages from the folder's ConversationStore, turning each stored row into the UI Message
 * model. The lookup and conversion run on the IO dispatcher, and an unknown conversation id
 * returns an empty list before any store is opened.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.workspace.WorkspaceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 会话的全部消息（按时间正序），供消息搜索用。消息存于该会话工作区（TA 的 workspaceFolder，
 * 其次会话标题，再次会话 id）的 ConversationStore；会话不存在时为空。
 */
internal suspend fun loadAllMessagesForSearch(context: Context, conversationId: String): List<Message> =
    withContext(Dispatchers.IO) {
        // An unknown conversation id stops here with an empty list, so no workspace store is
        // opened for it.
        val conv = DataStore.getConversationById(context, conversationId) ?: return@withContext emptyList()
        // A blank taId skips the TA lookup and leaves ta null, so the workspace falls back to the
        // title.
        val ta = conv.taId.takeIf { it.isNotBlank() }?.let { DataStore.getTAById(context, it) }
        // Fallback example: a blank TA folder and the title "Trip" give workspaceId "Trip"; if the
        // folder and the title are both blank, the conversation id itself is used.
        val workspaceId = ta?.workspaceFolder?.takeIf { it.isNotBlank() }
            ?: conv.title.takeIf { it.isNotBlank() }
            ?: conversationId
        val store = ConversationStore.forWorkspace(context, WorkspaceManager.getTAFolder(context, workspaceId))
        store.getAllMessages(conversationId).map {
            // Role strings other than "user" and "assistant" become SYSTEM, and the stored id is
            // turned into its string form.
            Message(
                id = it.id.toString(),
                conversationId = it.sessionId,
                role = when (it.role) {
                    "user" -> MessageRole.USER
                    "assistant" -> MessageRole.ASSISTANT
                    else -> MessageRole.SYSTEM
                },
                content = it.content,
                timestamp = it.createdAt,
                messageType = it.messageType,
                stickerId = it.stickerId
            )
        }
    }
