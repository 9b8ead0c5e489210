/*
 * A content-type function that returns null for every item, so all rows report the same content
 * type.
 */
package com.renveren.solme.ui.settings

/**
 * 向量配置列表项的默认 contentType（null）。
 */
public object EmbeddingContentTypeDefault : Function1<Any?, Any?> {
    public override fun invoke(item: Any?): Any? {
        return null
    }
}
