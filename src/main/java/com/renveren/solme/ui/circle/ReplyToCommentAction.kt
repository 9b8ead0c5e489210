package com.renveren.solme.ui.circle

/** 点击评论 -> 回复评论 */
class ReplyToCommentAction(
    private val comment: com.renveren.solme.data.model.MomentComment,
    private val keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val replyTo: androidx.compose.runtime.MutableState<com.renveren.solme.data.model.MomentComment?>,
) : () -> Unit {
    /**
     * Sets the reply target first; with no keyboard controller only the target changes.
     */
    override fun invoke() {
        replyTo.value = comment
        keyboard?.show()
    }
}
