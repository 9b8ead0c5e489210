/*
 * Resolves each conversation's avatar path through AvatarPathCache, drops empty results, and
 * passes the remaining paths to preloadAvatarBitmaps in one batch.
 */
package com.renveren.solme.ui.home

import android.content.Context
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.ui.chat.preloadAvatarBitmaps

suspend fun preloadFreshAvatars(fresh: List<Conversation>, context: Context) {
    val avatarPaths = fresh.mapNotNull { conv ->
        AvatarPathCache.resolve(context, conv.id, conv.avatarEmoji)
            .takeIf { it.isNotEmpty() }
    }
    preloadAvatarBitmaps(avatarPaths)
}
