package com.renveren.solme.ui.chat

import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.data.model.Message

/** 相邻两条消息间隔超过这个时长时插入时间分隔条。 */
private const val TIME_SEPARATOR_GAP_MS = 5 * 60 * 1000L

/**
 * 聊天列表的行，按最新在前排列（列表为倒序布局，第 0 项在底部）。
 *
 * 按时间顺序：每段间隔较长的消息前插一条时间分隔，触发工具调用的用户消息之后紧跟这些调用的状态气泡
 * （连续调用同一工具合成一个，显示次数）。
 */
fun buildChatListItems(
    messages: List<Message>,
    toolHistory: List<ToolCallInfo>,
    activeToolCall: ToolCallInfo?,
    showToolStatus: Boolean
): List<ChatListItem> {
    val calls = if (showToolStatus) toolHistory + listOfNotNull(activeToolCall) else emptyList()
    val callsByMessage = calls.filter { it.triggeringMessageId != null }.groupBy { it.triggeringMessageId }
    val chronological = ArrayList<ChatListItem>(messages.size * 2)
    var previousTs: Long? = null
    for (message in messages) {
        if (previousTs == null || message.timestamp - previousTs > TIME_SEPARATOR_GAP_MS) {
            chronological += ChatListItem.TimeSeparatorItem(message.timestamp)
        }
        previousTs = message.timestamp
        chronological += ChatListItem.MessageItem(message)
        callsByMessage[message.id]?.let { chronological += groupToolCalls(it) }
    }
    return chronological.asReversed().toList()
}

/** 连续的同名调用合成一个气泡；有执行中的显示执行中，否则有失败的显示失败。 */
private fun groupToolCalls(calls: List<ToolCallInfo>): List<ChatListItem.ToolItem> {
    val groups = ArrayList<MutableList<ToolCallInfo>>()
    for (call in calls) {
        val last = groups.lastOrNull()
        if (last != null && last.first().toolName == call.toolName) last += call else groups += mutableListOf(call)
    }
    return groups.map { group ->
        val status = when {
            group.any { it.status == ToolCallStatus.RUNNING } -> ToolCallStatus.RUNNING
            group.any { it.status == ToolCallStatus.FAILED } -> ToolCallStatus.FAILED
            else -> ToolCallStatus.SUCCESS
        }
        ChatListItem.ToolItem(group.first().toolName, group.size, status, group)
    }
}

/** 每行的稳定 key；同样内容的行加序号区分。 */
fun chatListItemKeys(items: List<ChatListItem>): List<String> {
    val seen = HashMap<String, Int>()
    return items.asReversed().map { item ->
        val base = when (item) {
            is ChatListItem.MessageItem -> "m_${item.message.id}"
            is ChatListItem.TimeSeparatorItem -> "s_${item.timestamp}"
            is ChatListItem.ToolItem -> "t_${item.calls.first().triggeringMessageId}_${item.toolName}"
        }
        val n = seen.getOrDefault(base, 0)
        seen[base] = n + 1
        if (n == 0) base else "${base}_$n"
    }.asReversed()
}
