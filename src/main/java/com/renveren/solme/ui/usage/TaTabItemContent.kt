/*
 * Renders the item at index with ConversationCard and uiState after casting it to
 * ConversationUsage, so any other element type throws ClassCastException.
 */
package com.renveren.solme.ui.usage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TaTabItemContent(
    private val items: List<Any?>,
    private val uiState: UsageUiState,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as ConversationUsage
        ConversationCard(uiState, item)
    }
}
