package com.renveren.solme.data.local.memory.entity

/**
 * Both timestamps read the clock separately at construction, while msgCount and contextStartSeq
 * start at zero.
 */
data class SessionEntity(
    val sessionId: String,
    val channelType: String = "solme",
    val title: String = "",
    val contextStartSeq: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val lastActive: Long = System.currentTimeMillis(),
    val msgCount: Int = 0
)
