package com.renveren.solme.data.remote

/**
 * 统一工具定义
 */
data class UnifiedTool(
    val name: String,
    val description: String,
    val parameters: Map<String, Any>,
)
