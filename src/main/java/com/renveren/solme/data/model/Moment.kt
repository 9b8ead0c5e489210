/*
 * Holds one feed post as an immutable value, nesting its likes and its comments as lists that
 * default to empty.
 */
package com.renveren.solme.data.model

/**
 * Any createdAt left out is read from System.currentTimeMillis when the instance is built, so two
 * otherwise identical posts built at different moments are not equal.
 */
data class Moment(
    val id: String,
    val authorId: String,
    val authorType: AuthorType,
    val authorName: String,
    val authorAvatar: String = "",
    val content: String,              // 动态正文
    val thinking: String? = null,     // 思考过程
    val osPrompt: String? = null,     // OS 提示词
    val createdAt: Long = System.currentTimeMillis(),
    val conversationId: String = "",  // 关联的聊天 conversationId
    val taId: String = "",             // 属于哪个 TA
    val likes: List<MomentLike> = emptyList(),
    val comments: List<MomentComment> = emptyList(),
    val hidden: Boolean = false       // 是否被隐藏
)
