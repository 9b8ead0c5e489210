/*
 * Toggles the user's like on a moment in CircleStore, then reloads that moment by id and returns
 * it.
 */
package com.renveren.solme.ui.circle

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.MomentLike

suspend fun toggleLikeUpdated(context: Context, m: Moment, userNick: MutableState<String>): Moment? {
    CircleStore.toggleLike(context, m.id, MomentLike(
        authorId = "user", authorType = AuthorType.USER, authorName = userNick.value
    ))
    // Reloads instead of editing m locally, so the result is whatever CircleStore holds after the
    // toggle, possibly null.
    return CircleStore.getMomentById(context, m.id)
}
