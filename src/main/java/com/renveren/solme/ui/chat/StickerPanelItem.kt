/*
 * Draws one cell of the sticker grid. invoke looks up the sticker by index and shows its image
 * from a local file. A long press stores the sticker in the shared menuSticker state through
 * StickerMenuOpenAction, and a tap passes its id and name to onSendSticker through
 * StickerSendAction.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.renveren.solme.data.local.sticker.StickerEntity
import java.io.File

class StickerPanelItem(
    private val items: List<StickerEntity>,
    private val onSendSticker: Function2<String, String, Unit>,
    private val menuSticker: MutableState<StickerEntity?>
) {

    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val sticker = items[index]
        // The image fills the cell width, and aspectRatio(1f) keeps it square whatever the file's
        // own dimensions are; the clip rounds its corners by 8dp.
        AsyncImage(
            model = File(sticker.filePath),
            contentDescription = sticker.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
                .combinedClickable(
                    onLongClick = remember(sticker) {
                        // Remembered per sticker, so the handler object stays the same across
                        // recompositions of the same cell.
                        StickerMenuOpenAction(
                            menuSticker,
                            sticker
                        )
                    },
                    onClick = remember(onSendSticker, sticker) {
                        // Keyed on both the callback and the sticker, so a new onSendSticker
                        // passed in by the caller is picked up.
                        StickerSendAction(
                            onSendSticker,
                            sticker
                        )
                    }
                )
        )
    }
}
