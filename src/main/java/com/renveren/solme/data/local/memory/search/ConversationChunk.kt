package com.renveren.solme.data.local.memory.search

/** 对话分块 */
internal data class ConversationChunk(
    val chunkId: String,
    val text: String,
    val startSeq: Long,
    val endSeq: Long,
    val createdAt: Long,
)
