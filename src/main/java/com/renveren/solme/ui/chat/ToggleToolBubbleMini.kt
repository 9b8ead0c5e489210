/*
 * Flips the shared toolBubbleMini flag on each invocation, switching between mini and expanded.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.MutableState

/**
 * 工具气泡迷你/展开 toggle。
 */
internal class ToggleToolBubbleMini(
    private val toolBubbleMini: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        toolBubbleMini.value = !toolBubbleMini.value
    }
}
