/*
 * Renders the diary entry at a lazy-list index as a DiaryEntryCard, ignoring the item scope.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class EntryItemsContent(
    private val items: List<DiaryEntry>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        // Index must be within items.
        val entry = items[i]
        DiaryEntryCard(entry)
    }
}
