/*
 * Writes a cropped avatar, and optionally its source image, to the workspace, then points the
 * freshly read conversation and its TA at the new files and announces the change.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import android.graphics.Bitmap
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog

/**
 * Background worker that saves the cropped avatar bitmap to workspace and
 * updates avatar paths on both the conversation and the associated TA.
 */
internal class AvatarSaver(
    private val ctx: Context,
    private val ownerId: String,
    private val croppedBitmap: Bitmap,
    private val originalBitmap: Bitmap?,
    private val conversationId: String
) {
    suspend fun run() {
        try {
            val path = WorkspaceManager.saveTAAvatarBitmap(ctx, ownerId, croppedBitmap)
            // With no original bitmap, the empty string overwrites any earlier avatarOriginalPath.
            val oodPath = if (originalBitmap != null) WorkspaceManager.saveTAAvatarOriginalBitmap(ctx, ownerId, originalBitmap) else ""
            // An empty cropped path leaves both records unchanged and sends no notification.
            if (path.isNotEmpty()) {
                val conv = DataStore.getAllConversations(ctx).find { it.id == conversationId }
                // The conversation stores the image path in avatarEmoji, while the TA uses
                // avatarPath.
                if (conv != null) DataStore.saveConversation(ctx, conv.copy(avatarEmoji = path, avatarOriginalPath = oodPath))
                val ta = conv?.taId?.let { DataStore.getTAById(ctx, it) }
                if (ta != null) DataStore.saveTA(ctx, ta.copy(avatarPath = path, avatarOriginalPath = oodPath))
                // Sent even when no conversation with this id was found.
                DataChangeNotifier.notifyConversationChanged(conversationId)
            }
        } catch (e: Exception) {
            // Exceptions are logged, not rethrown, so the caller sees no failure.
            SolmeLog.e("FriendHomeScreen", "onCropConfirmed: failed: ${e.message}", e)
        }
    }
}
