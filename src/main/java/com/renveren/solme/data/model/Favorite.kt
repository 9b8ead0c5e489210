/*
 * Saved message text with its source conversation; id defaults to a random UUID and createdAt to
 * the current time.
 */
package com.renveren.solme.data.model

import java.util.UUID

data class Favorite(
    val id: String = UUID.randomUUID().toString(),
    val content: String,
    val conversationId: String,
    val conversationTitle: String,
    val role: String,
    val createdAt: Long = System.currentTimeMillis()
)
