/*
 * Draws the sticker at a grid index as a StickerGridItem. Clicking it writes that sticker into the
 * shared stickerToEdit state. The index must be within items, or the lookup throws.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renveren.solme.data.local.sticker.StickerEntity

class StickerGridItemContent(
    private val items: List<StickerEntity>,
    private val stickerToEdit: MutableState<StickerEntity?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        StickerGridItem(
            sticker = item,
            onClick = { stickerToEdit.value = item },
        )
    }
}
