/*
 * Deletes a TA synchronously in the order its KDoc lists, sending a change notice for each
 * conversation and one general notice at the end.
 */
package com.renveren.solme.ui.ta

import android.content.Context
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.circle.CircleDb
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.workspace.WorkspaceManager
import java.io.File

/**
 * 直接删除 TA（阻塞，调用方放在 IO 线程）：
 * 1. 删除它的全部会话；deleteAttached 时连同会话的附属数据（背景、签名、草稿、定时任务等）和圈子动态；
 * 2. 删除 TA 记录；deleteAttached 时删除头像文件；
 * 3. deleteWorkspace 时删除它的工作区文件夹（人格、记忆、sessions.db）。
 */
fun deleteTaDirect(context: Context, ta: TA, deleteWorkspace: Boolean, deleteAttached: Boolean) {
    // Each conversation is deleted before the TA record is removed, and its circle moments are
    // deleted by both TA id and conversation id.
    DataStore.getConversationsByTaId(context, ta.id).forEach { conv ->
        DataStore.deleteConversation(context, conv.id, cleanAttachedData = deleteAttached)
        if (deleteAttached) CircleDb.get(context).momentDao().deleteByTA(ta.id, conv.id)
        DataChangeNotifier.notifyConversationChanged(conv.id)
    }
    DataStore.deleteTA(context, ta.id)
    if (deleteAttached) {
        // Blank paths are skipped, and each delete runs in runCatching, so a failed avatar delete
        // doesn't stop the other delete or the steps after it.
        listOf(ta.avatarPath, ta.avatarOriginalPath)
            .filter { it.isNotBlank() }
            .forEach { runCatching { File(it).delete() } }
    }
    if (deleteWorkspace && ta.workspaceFolder.isNotBlank()) {
        WorkspaceManager.deleteWorkspace(context, ta.workspaceFolder)
    }
    // The no-argument notice follows all the deletions as one general change signal.
    DataChangeNotifier.notifyConversationChanged()
}
