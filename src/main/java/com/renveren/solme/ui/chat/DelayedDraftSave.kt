/*
 * Suspending save of one draft text for one conversation, run after a pause.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import com.renveren.solme.data.local.DraftStore
import kotlinx.coroutines.delay

/**
 * 延迟草稿持久化：等待 500ms 后保存草稿。
 */
internal class DelayedDraftSave(
    private val context: Context,
    private val convId: String,
    private val newText: String,
) {
    suspend fun run() {
        // Because delay is cancellable, cancelling the calling coroutine within these 500ms means
        // DraftStore.saveDraft is not reached.
        delay(500L)
        DraftStore.saveDraft(context, convId, newText)
    }
}
