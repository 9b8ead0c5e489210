package com.renveren.solme.data.local.memory.search

/** 搜索结果 */
data class MemorySearchResult(
    val filePath: String,
    val chunkText: String,
    val score: Float,
    val source: String,
)
