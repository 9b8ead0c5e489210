/*
 * Invoked as a callback, hands the tracker a key joining conversation and message ids, e.g.
 * "c1_m9".
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.model.Message

/**
 * 标记消息已播放过动画，键为 conversationId_messageId。
 */
class MarkAnimatedAction(
    private val conversationId: String,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        AnimatedMessageTracker.markAnimated("${conversationId}_${message.id}")
    }
}
