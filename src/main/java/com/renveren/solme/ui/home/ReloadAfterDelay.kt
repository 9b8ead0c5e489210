/*
 * Waits 300 ms, rebuilds the full conversation list on the IO dispatcher without hidden TAs'
 * conversations, then notifies the caller.
 */
package com.renveren.solme.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 延迟 300 毫秒后在 IO 线程重新读取全部会话，过滤掉属于隐藏 TA 的会话，再更新列表。
 */
internal suspend fun reloadAfterDelay(
    onDataChanged: () -> Unit,
    context: Context,
    conversations: MutableState<List<Conversation>>
) {
    delay(300)
    conversations.value = withContext(Dispatchers.IO) {
        val hiddenTaIds = DataStore.getHiddenTaIds(context)
        if (hiddenTaIds.isEmpty()) {
            DataStore.getAllConversations(context)
        } else {
            // Empty taId always stays; other conversations stay only if their taId isn't hidden.
            DataStore.getAllConversations(context).filter { conv ->
                conv.taId.isEmpty() || !hiddenTaIds.contains(conv.taId)
            }
        }
    }
    // Runs after the assignment, so the callback sees the new list.
    onDataChanged()
}
