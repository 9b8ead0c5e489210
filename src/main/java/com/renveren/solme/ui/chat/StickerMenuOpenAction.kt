/*
 * Long-press handler that writes its sticker into the shared menuSticker state, which records the
 * sticker whose menu is shown.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.sticker.StickerEntity

internal class StickerMenuOpenAction(
    private val menuSticker: MutableState<StickerEntity?>,
    private val sticker: StickerEntity
) : Function0<Unit> {
    override fun invoke() {
        menuSticker.value = sticker
    }
}
