package com.renveren.solme.ui.profile

/** 默认的 `contentType` lambda：对任何条目都返回 null。 */
object FavoritesNoContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means it can only ever yield null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
