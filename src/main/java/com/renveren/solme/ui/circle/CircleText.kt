/*
 * Builds the styled body text for circle posts and comments. The whole text is appended first, and
 * spans are then laid on top of it. Bracketed passages get one shared style chosen by the bits of
 * bracketEffects, and every "@name" of a known TA is colored with mentionColor.
 */
package com.renveren.solme.ui.circle

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em

/**
 * 圈子正文：@TA 名字用 [mentionColor] 加粗；括号里的内容按聊天的括号样式（1 斜体、2 半透明、4 小字）显示，
 * 括号配对串与聊天相同，如 "（）()【】"。
 */
internal fun circleAnnotatedText(
    text: String,
    taNames: Set<String>,
    bracketEffects: Int,
    bracketPairs: String,
    textColor: Color,
    mentionColor: Color,
): AnnotatedString = buildAnnotatedString {
    append(text)
    // 0x7 covers all three effect bits. With none of them set, no bracket span is added, and
    // bracketPairs is never parsed.
    if (bracketEffects and 0x7 != 0) {
        val style = SpanStyle(
            fontStyle = if (bracketEffects and 1 != 0) FontStyle.Italic else null,
            color = if (bracketEffects and 2 != 0) textColor.copy(alpha = textColor.alpha * 0.6f) else Color.Unspecified,
            fontSize = if (bracketEffects and 4 != 0) 0.85.em else androidx.compose.ui.unit.TextUnit.Unspecified,
        )
        // Whitespace is removed, and the rest is cut into pairs of opening and closing characters.
        // A trailing single character is dropped: "（）()【" gives "（）" and "()".
        val pairs = bracketPairs.filter { !it.isWhitespace() }.chunked(2).filter { it.length == 2 }
        for (pair in pairs) {
            // The lazy match ends at the first closing character, and DOT_MATCHES_ALL lets it
            // cross line breaks. In "a(b)c(d)", the spans cover "(b)" at 1..4 and "(d)" at 5..8.
            val pattern = Regex(Regex.escape(pair[0].toString()) + ".*?" + Regex.escape(pair[1].toString()), RegexOption.DOT_MATCHES_ALL)
            pattern.findAll(text).forEach { addStyle(style, it.range.first, it.range.last + 1) }
        }
    }
    // Longer names first, so "@小雪儿" is not cut at "@小雪".
    for (name in taNames.filter { it.isNotEmpty() }.sortedByDescending { it.length }) {
        // Empty names are filtered out above. An empty name would make the mention a bare "@" and
        // color every at sign.
        val mention = "@$name"
        var from = text.indexOf(mention)
        while (from >= 0) {
            addStyle(SpanStyle(color = mentionColor, fontWeight = FontWeight.Medium), from, from + mention.length)
            // The search resumes after the end of the match, so occurrences of the same name never
            // overlap.
            from = text.indexOf(mention, from + mention.length)
        }
    }
}
