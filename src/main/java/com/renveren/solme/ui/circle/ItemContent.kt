package com.renveren.solme.ui.circle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.renveren.solme.data.model.CircleInteraction

private class ItemContent(
    private val items: List<CircleInteraction>,
    private val onOpenMomentDetail: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val interaction = items[index]
        // The click hands this interaction's momentId to the callback; index must be inside items.
        InteractionItem(
            interaction = interaction,
            onClick = { onOpenMomentDetail(interaction.momentId) },
        )
    }
}
