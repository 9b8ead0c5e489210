/*
 * Immutable record of one like, comment or reply on a moment, carrying the moment's text and the
 * actor, with read defaulting to false.
 */
package com.renveren.solme.data.model

data class CircleInteraction(
    val id: String,
    val momentId: String,
    val momentContent: String,  // 原始动态内容
    val actorId: String,        // 互动者 ID
    val actorName: String,
    val conversationId: String = "",
    val type: CircleInteractionType,
    val interactionContent: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val read: Boolean = false
)
