/*
 * Suspends until listState jumps, without animation, to index 0.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/**
 * 滚动到列表第一项。
 */
internal class ScrollToTop(
    private val listState: LazyListState,
) {
    suspend fun run() {
        listState.scrollToItem(0)
    }
}
