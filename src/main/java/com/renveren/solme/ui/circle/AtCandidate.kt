package com.renveren.solme.ui.circle

/**
 * 可以被 @ 的 TA：[name] 是 TA 的名字（CircleWorker 按它匹配 "@name"），[displayName] 是显示用的人设名。
 */
data class AtCandidate(
    val name: String,
    val displayName: String,
)
