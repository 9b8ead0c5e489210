package com.renveren.solme.ui.settings

// 辅助数据类，用于报告重建进度
private data class RebuildProgress(
    val phase: String,
    val current: Int,   // 当前进度
    val total: Int      // 总数
)
