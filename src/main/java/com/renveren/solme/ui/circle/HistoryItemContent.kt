/*
 * Draws one history row in a lazy list from its index and opens the moment detail for that
 * interaction's moment id on click.
 */
package com.renveren.solme.ui.circle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.renveren.solme.data.model.CircleInteraction

internal class HistoryItemContent(
    private val items: List<CircleInteraction>,
    private val onOpenMomentDetail: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val interaction = items[index]
        InteractionItem(
            interaction = interaction,
            onClick = { onOpenMomentDetail(interaction.momentId) },
        )
    }
}
