/*
 * Adds the user's comment to a moment through CircleStore, then reloads that moment by id and
 * returns it.
 */
package com.renveren.solme.ui.circle

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.MomentComment

suspend fun sendCommentUpdated(content: String, context: Context, m: Moment, userNick: MutableState<String>, replyTo: MutableState<MomentComment?>): Moment? {
    // The author name is the current userNick value. parentCommentId falls back to an empty string
    // when replyTo holds null.
    CircleStore.addComment(context, m.id, MomentComment(
        id = CircleStore.generateId(),
        authorId = "user",
        authorType = AuthorType.USER,
        authorName = userNick.value,
        content = content,
        parentCommentId = replyTo.value?.id ?: ""
    ))
    // The moment is returned as CircleStore provides it, including a null result.
    return CircleStore.getMomentById(context, m.id)
}
