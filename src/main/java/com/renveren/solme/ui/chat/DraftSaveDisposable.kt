/*
 * Effect disposal that writes the latest draft text for the captured conversation to DraftStore
 * when the effect ends.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.renveren.solme.data.local.DraftStore

internal class DraftSaveDisposable(
    private val conversationId: String?,
    private val latestDraftText: State<String>,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // 切会话 / 退出前保存草稿（凭证 conv_id，不依赖 text remember）
        val cid = conversationId
        if (!cid.isNullOrEmpty()) {
            val latest = latestDraftText.value
            // An empty draft is saved only when a stored draft already exists, so clearing the box
            // erases the old draft without creating empty entries.
            if (latest.isNotEmpty() || DraftStore.getDraft(context, cid).isNotEmpty()) {
                DraftStore.saveDraft(context, cid, latest)
            }
        }
    }
}
