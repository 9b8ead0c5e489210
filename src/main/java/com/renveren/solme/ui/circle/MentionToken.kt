package com.renveren.solme.ui.circle

/** 被@成员的 token：start/end 为文本范围；displayName 为显示名；realName 为实际名称。 */
internal data class MentionToken(
    val start: Int,
    val end: Int,
    val displayName: String,
    val realName: String,
)
