package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.memory.search.ConversationIndexer
import com.renveren.solme.data.local.memory.search.VectorSearchManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 检测是否有向量数据并决定对话框
 */
suspend fun checkVectorData(
    context: Context,
    conversationId: String,
    showRebuildConfirmDialog: MutableState<Boolean>,
    showNoVectorDataDialog: MutableState<Boolean>
) {
    val workspaceDir = resolveWorkspaceDir(context, conversationId)
    // The index lookups run on the IO dispatcher, and the dialog flags are set afterwards on the
    // caller's context.
    val hasAnyVectorData = withContext(Dispatchers.IO) {
        val vectorSearchManager = VectorSearchManager.get(context, workspaceDir, conversationId)
        val conversationIndexer = ConversationIndexer.get(context, workspaceDir, conversationId)
        
        // Data in either index counts; the conversation index is not checked once the memory index
        // reports data.
        vectorSearchManager.hasVectorDataPublic() || conversationIndexer.hasVectorDataPublic()
    }
    
    // Exactly one dialog flag is raised; neither is cleared here.
    if (hasAnyVectorData) {
        showRebuildConfirmDialog.value = true
    } else {
        showNoVectorDataDialog.value = true
    }
}
