/*
 * Adapts a per-item content-type function into the index-based lambda that lazy lists take.
 */
package com.renveren.solme.ui.profile

import com.renveren.solme.data.model.Favorite

/**
 * 按下标取出条目，再用 [contentType] 求出该条目的 content type。
 */
class FavoritesContentTypeSelector(
    private val contentType: ((Favorite) -> Any?),
    private val items: List<Favorite>,
) : ((Int) -> Any?) {
    /**
     * Throws for any i outside items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
