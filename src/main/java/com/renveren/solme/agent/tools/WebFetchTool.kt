/*
 * Implements the web_fetch tool. execute checks the url argument, downloads the page on the IO
 * dispatcher with the shared OkHttp client, and returns readable text capped at MAX_CONTENT_CHARS.
 * HTML bodies go through htmlToText, a fixed chain of regex passes: drop script and comment
 * blocks, turn headings into # lines and list items into "- ", break lines at block tags, strip
 * every other tag, then decodeEntities. Exceptions are caught and come back as ToolResult.fail
 * messages.
 */
package com.renveren.solme.agent.tools

import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolResult
import com.renveren.solme.agent.getString
import com.renveren.solme.agent.parseToolArguments
import com.renveren.solme.data.remote.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * 网页抓取工具：下载一个网页，把 HTML 转成带 # 标题的纯文本交给模型。
 */
object WebFetchTool : Tool {

    override val name = "web_fetch"

    override val description = "Fetch a web page and return its readable text (headings are marked with #). " +
        "Use it to read a page found by web_search or a link the user sent."

    override val parameters: Map<String, Any> = mapOf(
        "type" to "object",
        "properties" to mapOf(
            "url" to mapOf(
                "type" to "string",
                "description" to "The http(s) URL to fetch"
            )
        ),
        "required" to listOf("url")
    )

    private const val MAX_CONTENT_CHARS = 10000

    override suspend fun execute(arguments: String, context: ToolContext): ToolResult = withContext(Dispatchers.IO) {
        try {
            val args = parseToolArguments(arguments)
            val url = args.getString("url")?.trim()
                ?: return@withContext ToolResult.fail("url 参数必填")
            // toHttpUrlOrNull only accepts http and https
            val httpUrl = url.toHttpUrlOrNull()
                ?: return@withContext ToolResult.fail("无效的网址（仅支持 http/https）: $url")

            val request = Request.Builder().url(httpUrl).get().build()
            NetworkModule.okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext ToolResult.fail("抓取失败: HTTP ${response.code}")
                }
                val body = response.body?.string() ?: ""
                val contentType = response.header("Content-Type") ?: ""
                // A body that starts with "<" is treated as HTML even when the Content-Type is
                // missing or says otherwise.
                val isHtml = contentType.contains("html", ignoreCase = true) ||
                    body.trimStart().startsWith("<")
                val text = if (isHtml) htmlToText(body) else body.trim()
                if (text.isBlank()) {
                    return@withContext ToolResult.fail("页面没有可读的文字内容: $url")
                }
                // The cut is by characters: a 25,000-character page returns its first 10,000 plus
                // the truncation note.
                val content = if (text.length > MAX_CONTENT_CHARS) {
                    text.take(MAX_CONTENT_CHARS) + "\n...(内容过长已截断)"
                } else text
                ToolResult.success(content)
            }
        } catch (e: Exception) {
            ToolResult.fail("抓取网页失败: ${e.message ?: e.toString()}")
        }
    }

    /**
     * These are removed whole, content included, so script code and head text never reach the
     * output. The backreference makes each tag close with its own name, and the lazy match stops
     * at the first closing tag.
     */
    private val dropBlocks = Regex(
        "<(script|style|noscript|svg|head)\\b[^>]*>.*?</\\1\\s*>|<!--.*?-->",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    private val titleTag = Regex("<title\\b[^>]*>(.*?)</title\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val headingTag = Regex("<h([1-6])\\b[^>]*>(.*?)</h\\1\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val listItemTag = Regex("<li\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val lineBreakTag = Regex(
        "<br\\s*/?>|</?(p|div|tr|ul|ol|li|table|section|article|header|footer|blockquote|pre)\\b[^>]*>",
        RegexOption.IGNORE_CASE
    )
    private val anyTag = Regex("<[^>]+>")
    private val numericEntity = Regex("&#(x?)([0-9a-fA-F]+);")

    /** HTML -> 纯文本：标题变成 "# 标题"，块级元素换行，其余标签去掉。 */
    private fun htmlToText(html: String): String {
        // The title is read before dropBlocks removes the head element, which usually contains it.
        val title = titleTag.find(html)?.groupValues?.get(1)?.let { decodeEntities(it.replace(anyTag, "")).trim() }
        var s = dropBlocks.replace(html, "")
        // Example: "<h2>Hi <b>there</b></h2>" becomes a blank line, "## Hi there", and another
        // blank line.
        s = headingTag.replace(s) { m ->
            val inner = m.groupValues[2].replace(anyTag, "").replace(Regex("\\s+"), " ").trim()
            "\n\n" + "#".repeat(m.groupValues[1].toInt()) + " " + inner + "\n\n"
        }
        // This runs before lineBreakTag, which also matches li tags, so the "- " marker is placed
        // first and only the closing tags become plain newlines.
        s = listItemTag.replace(s, "\n- ")
        s = lineBreakTag.replace(s, "\n")
        s = anyTag.replace(s, "")
        // Entities are decoded after the tags are stripped, so an encoded "&lt;b&gt;" comes out as
        // literal text and is not removed as a tag.
        s = decodeEntities(s)
        // Collapses spaces, tabs and no-break spaces within each line, then squeezes three or more
        // newlines down to one blank line.
        val body = s.lines()
            .map { it.replace(Regex("[ \\t\\u00a0]+"), " ").trim() }
            .joinToString("\n")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
        // The title is added as a top heading unless the body already starts with it.
        return if (!title.isNullOrBlank() && !body.startsWith("# $title")) "# $title\n\n$body".trim() else body
    }

    private fun decodeEntities(text: String): String {
        val numeric = numericEntity.replace(text) { m ->
            val code = m.groupValues[2].toIntOrNull(if (m.groupValues[1].isNotEmpty()) 16 else 10)
            // A code point that is too large, or a number that overflows Int, leaves the entity
            // text unchanged.
            if (code != null && Character.isValidCodePoint(code)) String(Character.toChars(code)) else m.value
        }
        // "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;" rather than "<".
        return numeric
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&amp;", "&")
    }
}
