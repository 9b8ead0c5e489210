/*
 * Holds one comment on a moment, carrying its own list of likes.
 */
package com.renveren.solme.data.model

/**
 * createdAt defaults to construction-time epoch milliseconds; equality compares every field,
 * nested likes included.
 */
data class MomentComment(
    val id: String,
    val authorId: String,
    val authorType: AuthorType,
    val authorName: String,
    val content: String,
    val thinking: String? = null,      // 思考过程
    val osPrompt: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val parentCommentId: String = "",  // 顶级评论级为空字符串
    val likes: List<MomentLike> = emptyList()
)
