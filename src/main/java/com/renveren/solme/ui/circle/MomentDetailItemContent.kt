/*
 * Renders one top-level comment from items at a given index, then its replies drawn from
 * allComments, then a faint divider. The shared states for names, avatar and nickname are read by
 * delegation, so changing them recomposes the entry. Each item's reply click gets its own action
 * bound to replyTo.
 */
package com.renveren.solme.ui.circle

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.renveren.solme.data.model.MomentComment

class MomentDetailItemContent(
    private val items: List<MomentComment>,
    private val bracketEffects: Int,
    private val bracketPairs: String,
    private val keyboard: SoftwareKeyboardController?,
    private val allComments: List<MomentComment>,
    private val taNames: MutableState<Set<String>>,
    private val userAvatar: MutableState<String>,
    private val userNick: MutableState<String>,
    private val replyTo: MutableState<MomentComment?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope?, index: Int) {
    // index must lie within items, or the lookup throws.
    val comment = items[index]
    val taNamesValue by taNames
    val userAvatarValue by userAvatar
    val userNickValue by userNick

    // Keyed on comment and keyboard, so the action is rebuilt only when one of them changes.
    val onReplyClick: () -> Unit = remember(comment, keyboard) {
        CommentReplyAction(comment, keyboard, replyTo)
    }
    CommentItem(comment, null, false, taNamesValue, userAvatarValue, userNickValue, bracketEffects, bracketPairs, onReplyClick)

    // Replies: direct children plus anything whose root ancestor is this comment, oldest first
    val replies = allComments.filter { it.parentCommentId == comment.id || rootAncestorId(it, allComments) == comment.id }.filter { it.id != comment.id }.sortedBy { it.createdAt }
    // Replies show flat and oldest first, not nested by depth. Each reply appears once even when
    // it matches both conditions, and the comment itself is excluded.
    for (reply in replies) {
        // If the parent is missing from allComments, replyToName is null.
        val replyTarget = allComments.find { it.id == reply.parentCommentId }
        val replyToName = replyTarget?.authorName
        val taNamesForReply by taNames
        val userAvatarForReply by userAvatar
        val userNickForReply by userNick
        // Keyed per reply, so each reply keeps its own stable action across recompositions.
        val onReplyReplyClick: () -> Unit = remember(reply, keyboard) {
            ReplyAction(reply, keyboard, replyTo)
        }
        CommentItem(reply, replyToName, true, taNamesForReply, userAvatarForReply, userNickForReply, bracketEffects, bracketPairs, onReplyReplyClick)
    }

    // Closes the thread so the next item is visually separated.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.15f)
    )
    }
}
