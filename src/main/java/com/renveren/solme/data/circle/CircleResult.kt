package com.renveren.solme.data.circle

/**
 * 朋友圈互动结果
 */
data class CircleResult(
    val content: String,
    val action: CircleAction,
    val declined: Boolean = false,
    val thinking: String? = null,
    val osPrompt: String? = null
)
