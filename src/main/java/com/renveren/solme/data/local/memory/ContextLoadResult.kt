package com.renveren.solme.data.local.memory

import com.renveren.solme.data.local.memory.entity.MessageEntity

/**
 * Result of one context load; the trimmed flag is stored separately, not derived from
 * trimmedMessages.
 */
data class ContextLoadResult(
    /** Messages kept in the active window. */
    val keptMessages: List<MessageEntity>,
    /** Messages trimmed out of the window. */
    val trimmedMessages: List<MessageEntity>,
    /** True when the window had to be trimmed. */
    val trimmed: Boolean,
    /** The updated high-watermark. */
    val newWatermark: Long
)
