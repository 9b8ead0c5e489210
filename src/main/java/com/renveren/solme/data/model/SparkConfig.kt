/*
 * Per-conversation spark switch and rule; the rule is a plain string, strict by default.
 */
package com.renveren.solme.data.model

/**
 * SparkConfig — 单个 Conversation 的 spark 配置与开关。
 */
data class SparkConfig(
    val conversationId: String,
    val enabled: Boolean = true,
    val rule: String = RULE_STRICT
) {
    companion object {
        const val RULE_STRICT = "strict"
        const val RULE_LENIENT = "lenient"
    }
}
