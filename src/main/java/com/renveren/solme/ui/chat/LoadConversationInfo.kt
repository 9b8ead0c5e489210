/*
 * Loads a conversation's title and an avatar file path as a pair, using empty strings when either
 * is not found.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import com.renveren.solme.data.local.DataStore

import java.io.File

internal suspend fun loadConversationInfo(
    context: Context,
    conversationId: String,
): Pair<String, String> {
    val conv = DataStore.getConversationById(context, conversationId)
    val title = conv?.title ?: ""
    val emoji = conv?.avatarEmoji ?: ""

    // 优先路径，其次查 conversation_avatars 目录
    val avatarPath = when {
        // The avatarEmoji value counts as the avatar only when it names an existing file.
        emoji.isNotEmpty() && File(emoji).exists() -> emoji
        else -> {
            val avatarDir = File(context.filesDir, "conversation_avatars")
            // Matches names starting with avatar_ plus the first eight id characters; a missing
            // folder makes listFiles return null, giving an empty path.
            val found = avatarDir.listFiles()?.find { it.name.startsWith("avatar_${conversationId.take(8)}") }
            found?.absolutePath ?: ""
        }
    }

    return title to avatarPath
}
