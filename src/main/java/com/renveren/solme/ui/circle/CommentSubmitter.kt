/*
 * Saves a user comment on a moment and refreshes the UI state from storage. submitComment writes
 * the comment and rereads the moment on the IO dispatcher. It then calls triggerIfMentioned and
 * copies the reread moment into both the open comment state and the moments list.
 */
package com.renveren.solme.ui.circle

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.data.circle.CircleScheduler
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.MomentComment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitComment(
    text: String,
    target: Moment,
    context: Context,
    parentCommentId: String?,
    userNick: MutableState<String>,
    commentMoment: MutableState<Moment?>,
    moments: MutableState<List<Moment>>
) {
    val updated = withContext(Dispatchers.IO) {
        CircleStore.addComment(context, target.id, MomentComment(
            id = CircleStore.generateId(),
            authorId = "user",
            authorType = AuthorType.USER,
            authorName = userNick.value,
            content = text,
            parentCommentId = parentCommentId ?: ""
        ))
        CircleStore.getMomentById(context, target.id)
    }
    triggerIfMentioned(context, text, target)
    // Direct moment state update
    if (updated != null) {
        commentMoment.value = updated
        val current = moments.value
        // Only the entry with the same id is replaced, and order and the other moments stay as
        // they were. Assigning the new list notifies readers of moments.
        val updatedList = current.map { if (it.id == updated.id) updated else it }
        moments.value = updatedList
    }
}

/**
 * A comment with "@" asks the moment's TA to act at once (CircleWorker in force mode).
 */
internal fun triggerIfMentioned(context: Context, text: String, target: Moment) {
    // Instant trigger if TA mentioned
    if (text.contains("@")) {
        var convId = target.conversationId
        if (convId.isEmpty() && target.taId.isNotEmpty()) {
            // If there is no conversation id but there is a TA id, the first conversation with
            // that TA is used. If none matches, convId stays empty and nothing is triggered.
            convId = DataStore.getAllConversations(context).find { it.taId == target.taId }?.id ?: ""
        }
        if (convId.isNotEmpty()) {
            CircleScheduler.triggerInstant(context, convId)
        }
    }
}
