package com.renveren.solme.ui.usage

/**
 * Token 用量页面 UI 状态
 */
internal data class UsageUiState(
    val isLoading: Boolean = false,

    // 每日用量数据
    val dailyUsages: List<DailyUsage> = emptyList(),
    // 按模型分组的用量
    val modelUsages: List<ModelUsage> = emptyList(),
    // 按对话分组的用量
    val conversationUsages: List<ConversationUsage> = emptyList(),
    // 对话 ID → 标题 映射
    val conversationTitles: Map<String, String> = emptyMap(),
    // 对话 ID → 头像 URI 映射
    val conversationAvatars: Map<String, String> = emptyMap(),

    val modelDisplayNames: Map<String, String> = emptyMap(),
    val configNames: Map<String, String> = emptyMap(),

    // 汇总
    val totalInput: Int = 0,
    val totalOutput: Int = 0,
    val totalThinking: Int = 0,
    val totalTokens: Int = 0,

    // 当前过滤条件
    val currentTimeRange: TimeRange = TimeRange.ALL,
    val customStart: Long = 0L,
    val customEnd: Long = 0L,
)
