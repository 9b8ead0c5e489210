/*
 * Click handler for a nested reply that makes that reply the target in replyTo and then shows the
 * keyboard if a controller exists.
 */
package com.renveren.solme.ui.circle

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.renveren.solme.data.model.MomentComment

/** 回复评论动作 Lambda：回复子评论 */
internal class ReplyAction(
    private val reply: MomentComment,
    private val keyboard: SoftwareKeyboardController?,
    private val replyTo: MutableState<MomentComment?>
) : () -> Unit {
    /**
     * Targets the reply itself rather than its root comment, unlike CommentReplyAction.
     */
    override fun invoke() {
        replyTo.value = reply
        keyboard?.show()
    }
}
