/*
 * Effect disposal that reports the detail popup as closed, firing only if the captured flag was
 * open and a callback exists.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.DisposableEffectResult

internal class DetailPopupReset(
    private val detailPopupOpen: Boolean,
    private val onDetailPopupChanged: ((Boolean) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        if (detailPopupOpen) {
            // 关闭前先通知父组件浮层关闭
            onDetailPopupChanged?.invoke(false)
        }
    }
}
