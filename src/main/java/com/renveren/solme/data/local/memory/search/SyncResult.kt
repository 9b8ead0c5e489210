package com.renveren.solme.data.local.memory.search

/** 索引同步结果 */
data class SyncResult(
    val syncedFiles: Int,
    val removedFiles: Int,
    val totalChunks: Int,
)
