/*
 * Click handler that makes a top-level comment the reply target and then opens the soft keyboard.
 */
package com.renveren.solme.ui.circle

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.renveren.solme.data.model.MomentComment

/** 回复评论动作 Lambda：回复根评论 */
internal class CommentReplyAction(
    private val comment: MomentComment,
    private val keyboard: SoftwareKeyboardController?,
    private val replyTo: MutableState<MomentComment?>
) : () -> Unit {
    override fun invoke() {
        replyTo.value = comment
        // With no keyboard controller, only the reply target changes.
        keyboard?.show()
    }
}
