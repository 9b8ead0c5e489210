package com.renveren.solme.ui.settings

// 辅助数据类,用于组合函数返回值
private data class Quad<A, B, C, D, E>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E
)
