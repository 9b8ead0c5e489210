package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.memory.search.ConversationIndexer
import com.renveren.solme.data.local.memory.search.VectorSearchManager
import java.io.File

/**
 * 重建向量并返回总 chunk 数
 */
suspend fun rebuildTotalChunks(
    context: Context,
    workspaceDir: File,
    conversationId: String,
    rebuildState: MutableState<RebuildProgress?>
): Int {
    // 1. 记忆向量
    val vectorSearchManager = VectorSearchManager.get(
        context, workspaceDir, conversationId
    )
    // Memory vectors are rebuilt first; each callback replaces rebuildState with the memory label
    // and its done/total counts.
    val memoryChunks = vectorSearchManager.rebuildIndex { done, total ->
        rebuildState.value = RebuildProgress(
            context.getString(R.string.memory_rebuild_memory_vectors),
            done,
            total
        )
    }
    // 2. 对话向量
    val conversationIndexer = ConversationIndexer.get(
        context, workspaceDir, conversationId
    )
    val conversationStore = ConversationStore.forWorkspace(context, workspaceDir)
    // Conversation vectors come second, so progress switches to the conversation label with this
    // pass's own counts.
    val conversationChunks = conversationIndexer.rebuildIndex(conversationStore) { done, total ->
        rebuildState.value = RebuildProgress(
            context.getString(R.string.memory_rebuild_conversation_vectors),
            done,
            total
        )
    }
    // The sum of both passes, e.g. 40 memory chunks plus 60 conversation chunks gives 100.
    return memoryChunks + conversationChunks
}
