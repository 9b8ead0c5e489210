package com.renveren.solme.ui.circle

/** 评论 LazyColumn 的 item contentType 默认映射（始终为 null） */
internal object CommentItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returning null puts every comment item under one shared content type.
     */
    override fun invoke(value: Any?): Any? = null
}
