/*
 * Resolves a conversation's avatar path by passing its id and avatar emoji to AvatarPathCache.
 */
package com.renveren.solme.ui.home

import android.content.Context
import com.renveren.solme.data.model.Conversation

suspend fun resolveAvatarPath(
    context: Context,
    conversation: Conversation
): String {
    return AvatarPathCache.resolve(
        context,
        conversation.id,
        conversation.avatarEmoji
    )
}
