/*
 * Draws one sticker pack row in a list, followed by a divider. The row shows the pack's sticker
 * count from stickerCounts. A click calls onOpenPack, and the rename and delete actions write the
 * pack into the shared packToRename or packToDelete state.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renveren.solme.data.local.sticker.StickerPackEntity

class StickerPackListItemContent(
    private val items: List<StickerPackEntity>,
    private val onOpenPack: (StickerPackEntity) -> Unit,
    private val stickerCounts: MutableState<Map<String, Int>>,
    private val packToRename: MutableState<StickerPackEntity?>,
    private val packToDelete: MutableState<StickerPackEntity?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A pack id with no entry in stickerCounts shows 0 stickers. Reading the state here ties
        // this row to changes in the map.
        val count = stickerCounts.value[item.id] ?: 0
        StickerPackRow(
            pack = item,
            stickerCount = count,
            onClick = { onOpenPack(item) },
            onRename = { packToRename.value = item },
            onDelete = { packToDelete.value = item },
        )
        // Every row gets this divider, the last one too, inset 16 dp on each side.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
