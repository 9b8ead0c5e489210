/*
 * Keeps one process-wide mutable copy of the home screen's last conversation list.
 */
package com.renveren.solme.ui.home

import com.renveren.solme.data.model.Conversation

// 首页 conversations 的上次状态快照
internal object ConversationsSnapshot {
    var list: List<Conversation> = emptyList()
}
