/*
 * Draws one favorite row of a lazy list from its index. Tapping the row opens the detail screen by
 * the favorite's id. Removing it deletes the entry from FavoriteStore and refreshes the shared
 * favorites state.
 */
package com.renveren.solme.ui.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.FavoriteStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.Favorite
import com.renveren.solme.data.model.TA

/**
 * 收藏项 itemContent。
 */
class FavoritesItemContent(
    private val items: List<Favorite>,
    private val onOpenDetail: (String) -> Unit,
    private val context: android.content.Context,
    private val conversationMap: Map<String, Conversation>,
    private val taMap: Map<String, TA>,
    private val favoritesDelegate: MutableState<List<Favorite>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items.
        val fav = items[i]
        // On removal the store delete runs before refreshFavorites, so the refresh sees the entry
        // already gone.
        FavoriteItem(
            favorite = fav,
            onClick = { onOpenDetail(fav.id) },
            onRemove = {
                FavoriteStore.remove(context, fav.id)
                refreshFavorites(context, favoritesDelegate)
            },
            conversationMap = conversationMap,
            taMap = taMap,
        )
    }
}
