/*
 * Records one like by an author, with optional thinking and prompt text.
 */
package com.renveren.solme.data.model

/**
 * It has no id; data-class equality compares all six fields.
 */
data class MomentLike(
    val authorId: String,
    val authorType: AuthorType,
    val authorName: String,
    val thinking: String? = null,
    val osPrompt: String? = null,     // OS 提示词内容
    val createdAt: Long = System.currentTimeMillis()
)
