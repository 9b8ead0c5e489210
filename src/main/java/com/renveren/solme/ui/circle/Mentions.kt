package com.renveren.solme.ui.circle

/**
 * 输入框里选中的 @：界面上插入 "@显示名 "，发出前换成 "@TA 名字"，CircleWorker 按 TA 名字认出被 @ 的 TA。
 * 位置已被改动（那段文字不再是 "@显示名"）的记号跳过。
 */
internal fun expandMentions(text: String, tokens: List<MentionToken>): String {
    var result = text
    // From the end, so earlier ranges stay valid after a replacement.
    for (t in tokens.sortedByDescending { it.start }) {
        if (t.end > result.length || result.substring(t.start, t.end) != "@${t.displayName}") continue
        result = result.substring(0, t.start) + "@${t.realName}" + result.substring(t.end)
    }
    return result
}

/** 把输入末尾的 "@" 换成 "@显示名 "，返回新文字和记下的位置。 */
internal fun insertMention(text: String, candidate: AtCandidate): Pair<String, MentionToken> {
    val base = if (text.endsWith("@")) text.dropLast(1) else text
    val start = base.length
    val token = MentionToken(start, start + 1 + candidate.displayName.length, candidate.displayName, candidate.name)
    return base + "@${candidate.displayName} " to token
}
