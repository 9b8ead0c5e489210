package com.renveren.solme.ui.circle

/** 动态详情 LazyColumn 的 item contentType 默认映射（始终为 null） */
internal object MomentDetailItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returning null gives every detail item the same content type.
     */
    override fun invoke(value: Any?): Any? = null
}
