/*
 * Builds the click handlers for a conversation row, plus the reload they share. Store writes run
 * on the IO dispatcher. reload then re-reads the list off the main thread, preloads avatars, and
 * updates the Compose state, the ConversationsSnapshot and the onDataChanged callback, in that
 * order.
 */
package com.renveren.solme.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.ui.ta.resetTaAndNotify
import com.renveren.solme.ui.ta.saveArchivedTa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 点击会话行：把该会话交给外层打开（导航到聊天页）。 */
fun openConversationAction(
    onOpenConversation: (Conversation) -> Unit,
    conv: Conversation
): () -> Unit = { onOpenConversation(conv) }

/** 会话行「置顶 / 取消置顶」：切换置顶后重载列表。 */
fun togglePinnedAction(
    coroutineScope: CoroutineScope,
    conv: Conversation,
    context: Context,
    onDataChanged: () -> Unit,
    conversations: MutableState<List<Conversation>>
): () -> Unit = {
    coroutineScope.launch {
        // Awaited before the reload, so the re-read list already carries the new pin state.
        withContext(Dispatchers.IO) {
            DataStore.setConversationPinned(context, conv.id, !conv.isPinned)
        }
        // reload launches its own coroutine and is not awaited, so the notifier below can fire
        // before the list state is refreshed.
        reload(coroutineScope, onDataChanged, context, conversations)
        DataChangeNotifier.notifyConversationChanged(conv.id)
    }
}

/**
 * 会话行「停用 / 启用」：停用时归档其 TA（取消等待中的定时任务），已停用时恢复，然后重载列表。
 * 没有 TA 的会话不受影响。
 */
fun toggleDisabledAction(
    coroutineScope: CoroutineScope,
    conv: Conversation,
    context: Context,
    onDataChanged: () -> Unit,
    conversations: MutableState<List<Conversation>>
): () -> Unit = {
    coroutineScope.launch {
        // If the TA id finds no TA, the coroutine stops here and nothing is written or reloaded.
        val ta = withContext(Dispatchers.IO) { DataStore.getTAById(context, conv.taId) } ?: return@launch
        val afterUpdate = { reload(coroutineScope, onDataChanged, context, conversations) }
        // The TA's disabled flag picks the direction: a disabled TA goes through resetTaAndNotify,
        // any other through saveArchivedTa, and both are handed the reload.
        if (ta.disabled) resetTaAndNotify(context, ta, afterUpdate) else saveArchivedTa(context, ta, afterUpdate)
    }
}

/** 把会话按当前内容写回存储（阻塞，调用方放在 IO 线程）。 */
fun persistConversation(context: Context, conv: Conversation) {
    // Runs on the caller's thread; it has no dispatcher switch of its own.
    DataStore.saveConversation(context, conv)
}

/**
 * 重读会话列表（过滤隐藏 TA 的会话），预加载头像，更新列表与快照后回调 onDataChanged。
 */
internal fun reload(
    coroutineScope: CoroutineScope,
    onDataChanged: () -> Unit,
    context: Context,
    conversations: MutableState<List<Conversation>>
) {
    coroutineScope.launch {
        val fresh = withContext(Dispatchers.IO) { freshConversations(context) }
        // Avatars are preloaded before the list is published.
        preloadFreshAvatars(fresh, context)
        conversations.value = fresh
        // Written right after the state value, so the snapshot and the state hold the same list.
        ConversationsSnapshot.list = fresh
        onDataChanged()
    }
}
