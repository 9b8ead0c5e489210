/*
 * Copies a tool item's calls and name into shared state, then raises the flag that shows the
 * detail popup.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.MutableState
import com.renveren.solme.agent.ToolCallInfo

/**
 * 工具状态详情弹窗打开动作。
 *
 * 记录所选工具的调用列表与工具名，并显示详情弹窗。
 */
internal class OpenToolStatusDetail(
    private val item: ChatListItem,
    private val selectedToolCalls: MutableState<List<ToolCallInfo>>,
    private val selectedToolName: MutableState<String>,
    private val showToolStatusDetail: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // The cast throws ClassCastException unless item is a ToolItem; it also smart-casts item
        // so toolName can be read below.
        selectedToolCalls.value = (item as ChatListItem.ToolItem).calls
        selectedToolName.value = item.toolName
        showToolStatusDetail.value = true
    }
}
