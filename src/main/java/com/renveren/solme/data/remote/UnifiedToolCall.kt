package com.renveren.solme.data.remote

/**
 * 统一工具调用
 */
data class UnifiedToolCall(
    val id: String,
    val name: String,
    val arguments: String,
)
