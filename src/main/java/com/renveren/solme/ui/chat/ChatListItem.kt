/*
 * Rows a chat list shows: one message, calls to one tool with their count and status, or a time
 * separator.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.data.model.Message

sealed class ChatListItem {
    data class MessageItem(val message: Message) : ChatListItem()
    data class ToolItem(
        val toolName: String,
        val count: Int,
        val displayStatus: ToolCallStatus,
        val calls: List<ToolCallInfo>
    ) : ChatListItem()
    data class TimeSeparatorItem(val timestamp: Long) : ChatListItem()
}
