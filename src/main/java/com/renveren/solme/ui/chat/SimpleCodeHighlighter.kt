package com.renveren.solme.ui.chat

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import io.noties.markwon.syntax.SyntaxHighlight

/**
 * Highlights fenced code by regex rules, colouring each matched range once with a palette colour.
 */
private class SimpleCodeHighlighter(private val palette: MdPalette) : SyntaxHighlight {

    override fun highlight(info: String?, code: String): CharSequence {
        if (code.isEmpty()) return code
        val lang = (info ?: "").trim().lowercase()
        val rules = rulesFor(lang)
        if (rules.isEmpty()) return code
        val spans = ArrayList<Triple<Int, Int, Int>>()
        // Rules run in list order and an overlapping later match is dropped, so comments win over
        // strings, strings over keywords, keywords over numbers.
        for ((regex, kind) in rules) {
            for (m in regex.findAll(code)) {
                val s = m.range.first
                // range.last is inclusive; a match "if" at 4 gives s=4, e=6.
                val e = m.range.last + 1
                // Zero-length matches add no span.
                if (e <= s) continue
                var overlap = false
                for (t in spans) if (s < t.second && t.first < e) { overlap = true; break }
                if (overlap) continue
                // kind: 0 comment, 1 string, 2 keyword, anything else number
                val color = when (kind) {
                    0 -> palette.comment
                    1 -> palette.string
                    2 -> palette.keyword
                    else -> palette.number
                }
                spans.add(Triple(s, e, color))
            }
        }
        // With no matches the plain code is returned, without a SpannableString.
        if (spans.isEmpty()) return code
        val sp = SpannableString(code)
        for (t in spans) {
            sp.setSpan(ForegroundColorSpan(t.third), t.first, t.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sp
    }

    private fun rulesFor(langRaw: String): List<Pair<Regex, Int>> {
        val lang = LANG_ALIASES[langRaw] ?: langRaw
        // Rule lists are built once per alias-resolved language and reused.
        return highlightRulesCache.getOrPut(lang) { buildRules(lang) }
    }

    private fun buildRules(lang: String): List<Pair<Regex, Int>> {
        val rules = ArrayList<Pair<Regex, Int>>()
        if (lang == "xml") rules.add(Regex("<!--[\\s\\S]*?-->") to 0)
        rules.add(Regex("/\\*[\\s\\S]*?\\*/") to 0)
        if (lang in HASH_COMMENT_LANGS) rules.add(Regex("#[^\\n]*") to 0)
        // The lookbehind keeps the "//" of "://" in a URL from starting a comment.
        if (lang != "xml") rules.add(Regex("(?<!:)//[^\\n]*") to 0)
        rules.add(Regex("\"[^\"\\n]*\"|'[^'\\n]*'") to 1)
        if (lang == "javascript") rules.add(Regex("`[^`\\n]*`") to 1)
        val kws = KEYWORDS[lang]
        if (!kws.isNullOrEmpty()) {
            // SQL keywords match in any case; other languages only exactly.
            val opts = if (lang == "sql") setOf(RegexOption.IGNORE_CASE) else emptySet()
            val alt = kws.joinToString("|") { Regex.escape(it) }
            rules.add(Regex("\\b(?:" + alt + ")\\b", opts) to 2)
        }
        rules.add(Regex("\\b0[xX][0-9a-fA-F]+\\b|\\b\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?\\b") to 3)
        return rules
    }
}
