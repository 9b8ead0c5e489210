/*
 * Keeps a clamped reference count of open message-detail popups in a shared MutableIntState and
 * logs each change.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.MutableIntState
import com.renveren.solme.util.SolmeLog

/**
 * 详情弹窗打开/关闭回调：以引用计数维护 messagePopupCount（打开 +1，关闭 -1，最小为 0）。
 */
internal class PopupCountListener(
    private val messagePopupCount: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(opened: Boolean) {
        val state = messagePopupCount
        // At count 0, a close gives -1, which is clamped to 0.
        state.intValue = (state.intValue + (if (opened) 1 else -1)).coerceAtLeast(0)
        SolmeLog.d("ChatScroll", "详情弹窗${if (opened) "打开" else "关闭"} → count=${messagePopupCount.intValue}")
    }
}
