/*
 * Renders one top-level comment of the list at an index: its row, then each reply grouped under
 * its id in repliesByRoot, then a faint divider. The click handlers write the shared replyTo state
 * and show the keyboard.
 */
package com.renveren.solme.ui.circle

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.renveren.solme.data.model.MomentComment

/** 评论 item 内容渲染 Lambda：渲染评论行 + 子回复 + 分隔线 */
internal class CommentItemsContent(
    private val items: List<MomentComment>,
    private val taNames: Set<String>,
    private val userAvatar: String,
    private val userNick: String,
    private val bracketEffects: Int,
    private val bracketPairs: String,
    private val keyboard: SoftwareKeyboardController?,
    private val repliesByRoot: Map<String?, List<MomentComment>>,
    private val replyTo: MutableState<MomentComment?>,
    private val allComments: List<MomentComment>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val comment = items[index]
        // Keyed on comment and keyboard, so the action object is rebuilt only when either of them
        // changes.
        val onReply = remember(comment, keyboard) {
            CommentReplyAction(comment, keyboard, replyTo)
        }
        CommentItem(
            comment, null, false, taNames, userAvatar, userNick, bracketEffects, bracketPairs,
            onReplyClick = onReply
        )
        // A comment with no entry in repliesByRoot renders no replies, and any replies appear in
        // list order.
        val replies = repliesByRoot[comment.id]
        replies?.forEach { reply ->
            val parentName = allComments.find { it.id == reply.parentCommentId }?.authorName
            // When a reply is clicked, the reply itself becomes the target, not its root comment.
            val onReplyToReply = remember(reply, keyboard) { ReplyAction(reply, keyboard, replyTo) }
            CommentItem(
                reply, parentName, true, taNames, userAvatar, userNick,
                bracketEffects, bracketPairs, onReplyClick = onReplyToReply
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.15f)
        )
    }
}
