/*
 * Adapts a per-sticker span function to a lazy grid's span callback. The grid supplies its span
 * scope and an index, and the sticker found at that index determines the returned GridItemSpan.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.renveren.solme.data.local.sticker.StickerEntity

class StickerPanelSpan(
    private val span: Function2<LazyGridItemSpanScope, StickerEntity, GridItemSpan>,
    private val items: List<StickerEntity>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, items[index])
}
