/*
 * Adds foreground color spans to fenced code blocks that Markwon renders. The fence info string is
 * resolved through LANG_ALIASES to a language, whose regex rule list is built once and then
 * cached. Rules run in list order, and a match is kept only if it doesn't overlap a span already
 * taken. So comments win over strings, strings over keywords, and keywords over numbers. When no
 * span is found, the plain code string is returned unchanged.
 */
package com.renveren.solme.ui.chat

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import io.noties.markwon.syntax.SyntaxHighlight
import java.util.concurrent.ConcurrentHashMap

/**
 * The palette supplies the four colors: comment, string, keyword and number.
 */
internal class SimpleCodeHighlighter(private val palette: MdPalette) : SyntaxHighlight {

    override fun highlight(info: String?, code: String): CharSequence {
        // Empty code is returned as is, without building or scanning any rules.
        if (code.isEmpty()) return code
        // A null info string counts as empty, and trimming plus lowercasing lets " KT " resolve to
        // "kt" and then, through the aliases, to "kotlin".
        val lang = (info ?: "").trim().lowercase()
        val rules = rulesFor(lang)
        if (rules.isEmpty()) return code
        // Each Triple holds the start, the exclusive end and the color.
        val spans = ArrayList<Triple<Int, Int, Int>>()
        for ((regex, kind) in rules) {
            for (m in regex.findAll(code)) {
                val s = m.range.first
                val e = m.range.last + 1
                // Guards against zero-length matches so that no empty span is ever set.
                if (e <= s) continue
                var overlap = false
                // Half-open ranges overlap when each starts before the other ends. If a comment
                // `// "x"` already holds 0..7, the later string match "x" at 3..6 overlaps it and
                // is dropped. The check scans every kept span, so it is quadratic in the span
                // count.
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
        if (spans.isEmpty()) return code
        // A SpannableString is created only when at least one span survived.
        val sp = SpannableString(code)
        for (t in spans) {
            // With EXCLUSIVE_EXCLUSIVE spans, text inserted at a span's edges does not take its
            // color.
            sp.setSpan(ForegroundColorSpan(t.third), t.first, t.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sp
    }

    /**
     * An unknown language keeps its raw name as the cache key, so each distinct fence string gets
     * its own entry. Kotlin's getOrPut on a ConcurrentMap may build the list twice under a race,
     * but only one list is stored.
     */
    private fun rulesFor(langRaw: String): List<Pair<Regex, Int>> {
        val lang = LANG_ALIASES[langRaw] ?: langRaw
        return highlightRulesCache.getOrPut(lang) { buildRules(lang) }
    }

    /**
     * Rule order sets priority through the overlap check in highlight. Kinds are 0 for comment, 1
     * for string, 2 for keyword and 3 for number.
     */
    private fun buildRules(lang: String): List<Pair<Regex, Int>> {
        val rules = ArrayList<Pair<Regex, Int>>()
        if (lang == "xml") rules.add(Regex("<!--[\\s\\S]*?-->") to 0)
        // Block comments are added for every language, including those that use "#" comments.
        rules.add(Regex("/\\*[\\s\\S]*?\\*/") to 0)
        if (lang in HASH_COMMENT_LANGS) rules.add(Regex("#[^\\n]*") to 0)
        if (lang != "xml") rules.add(Regex("(?<!:)//[^\\n]*") to 0)
        // Quoted strings must close on the same line; an unterminated quote matches nothing.
        rules.add(Regex("\"[^\"\\n]*\"|'[^'\\n]*'") to 1)
        if (lang == "javascript") rules.add(Regex("`[^`\\n]*`") to 1)
        val kws = KEYWORDS[lang]
        if (!kws.isNullOrEmpty()) {
            // SQL keywords match in any case, so "SELECT" matches the "select" entry.
            val opts = if (lang == "sql") setOf(RegexOption.IGNORE_CASE) else emptySet()
            val alt = kws.joinToString("|") { Regex.escape(it) }
            // Word boundaries stop "int" from matching inside "print". Keywords are escaped before
            // being joined into one alternation.
            rules.add(Regex("\\b(?:" + alt + ")\\b", opts) to 2)
        }
        // Matches hex such as "0x1F" and decimals such as "3.14" or "2e-5". Because of the leading
        // \b, the "2" in "var2" is not colored.
        rules.add(Regex("\\b0[xX][0-9a-fA-F]+\\b|\\b\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?\\b") to 3)
        return rules
    }
}

/** Fence names mapped to the language whose rules they use, e.g. "kt" to "kotlin". */
private val LANG_ALIASES: Map<String, String> = mapOf(
    "kt" to "kotlin", "kts" to "kotlin",
    "js" to "javascript", "jsx" to "javascript", "ts" to "javascript", "tsx" to "javascript", "typescript" to "javascript",
    "py" to "python", "python3" to "python",
    "sh" to "shell", "bash" to "shell", "zsh" to "shell",
    "c++" to "cpp", "cc" to "cpp", "h" to "c", "hpp" to "cpp",
    "cs" to "csharp", "c#" to "csharp",
    "golang" to "go", "rs" to "rust", "rb" to "ruby",
    "yml" to "yaml", "html" to "xml", "htm" to "xml", "svg" to "xml"
)

/** Keywords per language; a language without an entry gets comments, strings and numbers only. */
private val KEYWORDS: Map<String, List<String>> = mapOf(
    "kotlin" to listOf("package", "import", "class", "interface", "object", "fun", "val", "var", "if", "else", "when", "for", "while", "do", "return", "break", "continue", "try", "catch", "finally", "throw", "is", "in", "as", "null", "true", "false", "this", "super", "private", "public", "internal", "protected", "override", "open", "abstract", "data", "sealed", "enum", "companion", "suspend", "inline", "const", "lateinit", "by"),
    "java" to listOf("package", "import", "class", "interface", "enum", "extends", "implements", "new", "return", "if", "else", "for", "while", "do", "switch", "case", "default", "break", "continue", "try", "catch", "finally", "throw", "throws", "public", "private", "protected", "static", "final", "abstract", "void", "int", "long", "boolean", "double", "float", "char", "byte", "short", "null", "true", "false", "this", "super", "instanceof"),
    "javascript" to listOf("function", "return", "var", "let", "const", "if", "else", "for", "while", "do", "switch", "case", "default", "break", "continue", "new", "class", "extends", "import", "export", "from", "try", "catch", "finally", "throw", "async", "await", "typeof", "instanceof", "null", "undefined", "true", "false", "this", "of", "in"),
    "python" to listOf("def", "class", "return", "if", "elif", "else", "for", "while", "in", "not", "and", "or", "is", "import", "from", "as", "try", "except", "finally", "raise", "with", "lambda", "yield", "pass", "break", "continue", "None", "True", "False", "self", "async", "await", "global"),
    "shell" to listOf("if", "then", "else", "elif", "fi", "for", "while", "do", "done", "case", "esac", "function", "return", "in", "export", "local", "echo"),
    "c" to listOf("int", "long", "char", "float", "double", "void", "short", "unsigned", "signed", "struct", "union", "enum", "typedef", "const", "static", "extern", "return", "if", "else", "for", "while", "do", "switch", "case", "default", "break", "continue", "sizeof", "NULL"),
    "cpp" to listOf("int", "long", "char", "float", "double", "void", "bool", "auto", "class", "struct", "namespace", "using", "template", "typename", "public", "private", "protected", "virtual", "const", "static", "return", "if", "else", "for", "while", "do", "switch", "case", "default", "break", "continue", "new", "delete", "nullptr", "true", "false", "this"),
    "csharp" to listOf("using", "namespace", "class", "interface", "struct", "enum", "public", "private", "protected", "internal", "static", "readonly", "const", "void", "int", "string", "bool", "var", "new", "return", "if", "else", "for", "foreach", "while", "do", "switch", "case", "default", "break", "continue", "null", "true", "false", "this", "async", "await"),
    "go" to listOf("package", "import", "func", "return", "var", "const", "type", "struct", "interface", "map", "chan", "go", "defer", "if", "else", "for", "range", "switch", "case", "default", "break", "continue", "nil", "true", "false"),
    "rust" to listOf("fn", "let", "mut", "const", "struct", "enum", "impl", "trait", "pub", "use", "mod", "match", "if", "else", "for", "while", "loop", "return", "break", "continue", "self", "Self", "true", "false", "as", "ref", "move"),
    "ruby" to listOf("def", "end", "class", "module", "if", "elsif", "else", "unless", "while", "until", "for", "in", "do", "return", "yield", "nil", "true", "false", "self", "require"),
    "sql" to listOf("select", "from", "where", "insert", "into", "values", "update", "set", "delete", "create", "table", "drop", "alter", "and", "or", "not", "null", "join", "left", "right", "inner", "on", "group", "by", "order", "having", "limit", "as", "distinct", "primary", "key"),
    "yaml" to listOf("true", "false", "null"),
    "json" to listOf("true", "false", "null")
)

/** Languages whose line comments start with "#". */
private val HASH_COMMENT_LANGS: Set<String> = setOf("python", "shell", "ruby", "yaml")

/** Rule lists built so far, one per alias-resolved language; read from Markwon's rendering threads. */
private val highlightRulesCache = ConcurrentHashMap<String, List<Pair<Regex, Int>>>()
