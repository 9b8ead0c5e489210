/*
 * Click handler that passes its fixed conversationId to the onOpenFriendHome callback each time it
 * is invoked.
 */
package com.renveren.solme.ui.chat

/**
 * 头像点击导航动作。
 *
 * 仅转发 conversationId 给外层回调。
 */
internal class AvatarClickAction(
    private val onOpenFriendHome: (String) -> Unit,
    private val conversationId: String,
) : () -> Unit {

    override fun invoke() {
        onOpenFriendHome(conversationId)
    }
}
