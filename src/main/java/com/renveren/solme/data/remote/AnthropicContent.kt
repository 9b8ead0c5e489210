package com.renveren.solme.data.remote

/** 解析后的内容块 */
data class AnthropicContent(
    val type: String,
    val text: String?,
    val thinking: String? = null,
    val id: String? = null,
    val name: String? = null,
    val input: Map<String, Any>? = null
)
