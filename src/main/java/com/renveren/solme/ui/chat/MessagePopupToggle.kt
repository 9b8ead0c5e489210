/*
 * Keeps a count of open detail popups in messagePopupCount and logs each change under the
 * ChatScroll tag.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.MutableIntState
import com.renveren.solme.util.SolmeLog

/**
 * 消息详情弹窗引用计数 toggle。
 *
 * 打开时计数加一，关闭时减一，计数不低于 0。
 */
internal class MessagePopupToggle(
    private val messagePopupCount: MutableIntState,
) : (Boolean) -> Unit {

    override fun invoke(opened: Boolean) {
        // Closing at count 0 gives -1, which coerceAtLeast turns back to 0.
        messagePopupCount.intValue = (messagePopupCount.intValue + (if (opened) +1 else -1)).coerceAtLeast(0)
        SolmeLog.d("ChatScroll", "详情弹窗${if (opened) "打开" else "关闭"} → count=${messagePopupCount.intValue}")
    }
}
