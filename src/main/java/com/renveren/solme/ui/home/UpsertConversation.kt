/*
 * Patches one conversation into the in-memory list, reading storage on the IO dispatcher: a
 * missing one triggers reload, a hidden one is removed, anything else is replaced or appended,
 * then the list is resorted.
 */
package com.renveren.solme.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按 id 局部更新会话列表：会话已不存在则整体重载；属于隐藏 TA 则从列表移除；
 * 否则替换或追加，并按置顶、更新时间降序重新排序。
 */
internal suspend fun upsertConversation(
    onDataChanged: () -> Unit,
    context: Context,
    changeId: String,
    coroutineScope: CoroutineScope,
    conversations: MutableState<List<Conversation>>
) {
    val changedConversation = withContext(Dispatchers.IO) {
        DataStore.getConversationById(context, changeId)
    }

    // Null means the id is gone from storage, so nothing can be patched.
    if (changedConversation == null) {
        reload(coroutineScope, onDataChanged, context, conversations)
        return
    }

    val shouldHide = withContext(Dispatchers.IO) {
        changedConversation.taId.isNotEmpty() &&
            DataStore.getHiddenTaIds(context).contains(changedConversation.taId)
    }

    if (shouldHide) {
        val current = conversations.value
        // Skips the write and callback when the conversation was not listed.
        if (current.any { it.id == changeId }) {
            conversations.value = current.filterNot { it.id == changeId }
            onDataChanged()
        }
        return
    }

    val current = conversations.value
    val updated = if (current.any { it.id == changeId }) {
        current.map { if (it.id == changeId) changedConversation else it }
    } else {
        current + changedConversation
    }

    // Pinned first, then newest: pinned at time 5 precedes unpinned at 9, which precedes unpinned
    // at 3.
    conversations.value = updated.sortedWith(
        compareByDescending<Conversation> { it.isPinned }.thenByDescending { it.updatedAt }
    )
    onDataChanged()
}
