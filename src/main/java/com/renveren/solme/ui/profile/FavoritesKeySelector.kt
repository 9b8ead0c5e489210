/*
 * Adapts a per-item key function into the index-based key lambda that lazy list items expect.
 */
package com.renveren.solme.ui.profile

import com.renveren.solme.data.model.Favorite

/**
 * 按下标取出条目，再用 [key] 求出该条目的 key。
 */
class FavoritesKeySelector(
    private val key: ((Favorite) -> Any),
    private val items: List<Favorite>,
) : ((Int) -> Any) {
    override fun invoke(i: Int): Any = key(items[i])
}
