/*
 * Exposes web search as an agent tool. execute parses the JSON arguments, requires a query, loads
 * the user's search configuration, calls WebSearchApi and renders up to maxResults hits as a
 * numbered plain-text list for the model. Every outcome comes back as a ToolResult, including an
 * empty result set, a missing config and any thrown exception, so nothing propagates to the
 * caller.
 */
package com.renveren.solme.agent.tools

import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolResult
import com.renveren.solme.agent.getString
import com.renveren.solme.agent.parseToolArguments
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.WebSearchConfig
import com.renveren.solme.data.remote.WebSearchApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 联网搜索工具：用设置里当前启用的搜索服务（WebSearchConfig）通过 WebSearchApi 搜索。
 */
object WebSearchTool : Tool {

    override val name = "web_search"

    override val description = "Search the web for up-to-date information (news, facts, anything you don't know). " +
        "Returns titles, URLs and snippets; use web_fetch to read a page in full."

    /**
     * JSON-schema-style description of the arguments: a single required string property, query.
     */
    override val parameters: Map<String, Any> = mapOf(
        "type" to "object",
        "properties" to mapOf(
            "query" to mapOf(
                "type" to "string",
                "description" to "Search query"
            )
        ),
        "required" to listOf("query")
    )

    /**
     * Each snippet is cut to this many characters before its line breaks are flattened.
     */
    private const val MAX_SNIPPET_LEN = 500

    /**
     * Runs on the IO dispatcher because both the config read and the network search block.
     */
    override suspend fun execute(arguments: String, context: ToolContext): ToolResult = withContext(Dispatchers.IO) {
        try {
            val args = parseToolArguments(arguments)
            val query = args.getString("query")
                ?: return@withContext ToolResult.fail("query 参数必填")

            val config = DataStore.getWebSearchConfig(context.appContext)
            if (config == null || !WebSearchConfig.isUsable(config)) {
                return@withContext ToolResult.fail("联网搜索未配置或未启用，请先在设置中配置搜索服务")
            }

            // The cap is applied again here, so a service that returns more than maxResults hits
            // is still trimmed.
            val results = WebSearchApi.search(config, query).take(config.maxResults)
            if (results.isEmpty()) {
                return@withContext ToolResult.success("No results found for \"$query\".")
            }

            val sb = StringBuilder()
            sb.appendLine("Found ${results.size} results for \"$query\":")
            results.forEachIndexed { i, r ->
                sb.appendLine()
                sb.appendLine("${i + 1}. ${r.title}")
                sb.appendLine("   URL: ${r.url}")
                // For example, a 700-character snippet containing line breaks becomes its first
                // 500 characters with each newline replaced by a space, so every hit takes exactly
                // three lines.
                sb.appendLine("   ${r.content.take(MAX_SNIPPET_LEN).replace('\n', ' ')}")
            }
            // trimEnd drops the trailing newline left by the last appendLine.
            ToolResult.success(sb.toString().trimEnd())
        } catch (e: Exception) {
            // Parse errors land here too; when the exception has no message, its toString is used
            // instead.
            ToolResult.fail("联网搜索失败: ${e.message ?: e.toString()}")
        }
    }
}
