package com.renveren.solme.ui.circle

/** 点击回复 -> 回复该回复 */
class ReplyToReplyAction(
    private val reply: com.renveren.solme.data.model.MomentComment,
    private val keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val replyTo: androidx.compose.runtime.MutableState<com.renveren.solme.data.model.MomentComment?>,
) : () -> Unit {
    /**
     * Targets the reply itself rather than its parent comment; without a controller no keyboard is
     * shown.
     */
    override fun invoke() {
        replyTo.value = reply
        keyboard?.show()
    }
}
