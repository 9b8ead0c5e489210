/*
 * Exposes a tool that searches indexed long-term memory with a hybrid search and returns one
 * formatted text result. execute parses the JSON arguments, gets a HybridSearchManager for the
 * workspace and conversation, and syncs its index before searching. When a file filter is given,
 * the hits are narrowed to paths containing it and reduced to the best one per file. A separate
 * listing of matching .md files from fixed workspace folders is also built and printed first, with
 * short previews. classifyFile labels every entry, and any exception becomes a failed result
 * rather than propagating.
 */
package com.renveren.solme.agent.tools

import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolResult
import com.renveren.solme.agent.getInt
import com.renveren.solme.agent.getString
import com.renveren.solme.agent.parseToolArguments
import com.renveren.solme.data.local.memory.search.HybridSearchManager
import com.renveren.solme.data.local.memory.search.MemorySearchResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.readText

object MemorySearchTool : Tool {

    override val name = "memory_search"
    override val description =
        "Search the TA's long-term memory using semantic and keyword (hybrid) search. " +
        "Use this to recall past conversations, preferences, knowledge, and events."
    /**
     * JSON-Schema-style description of the arguments; only query is required, while max_results
     * and file_filter are optional.
     */
    override val parameters: Map<String, Any> = mapOf(
        "type" to "object",
        "properties" to mapOf(
            "query" to mapOf(
                "type" to "string",
                "description" to "Search query (can be a natural-language question or keywords)"
            ),
            "max_results" to mapOf(
                "type" to "integer",
                "description" to "Maximum number of results to return (default: 10)",
                "default" to 10
            ),
            "file_filter" to mapOf(
                "type" to "string",
                "description" to "Optional. Only return results from files whose path contains this value. " +
                    "For example pass \"diary\" to search only diary files, " +
                    "\"memory\" for daily memories. Omitting it searches all indexed files " +
                    "(MEMORY.md, memory/, memory/diary/, knowledge/, conversation history)."
            )
        ),
        "required" to listOf("query")
    )

    override suspend fun execute(arguments: String, context: ToolContext): ToolResult =
        withContext(Dispatchers.IO) {
            try {
                val args = parseToolArguments(arguments)
                val query = args.getString("query")
                    ?: return@withContext ToolResult.fail("query parameter is required")
                // Falls back to 10 whenever getInt yields null; the value is passed on to the
                // search unchanged.
                val maxResults = args.getInt("max_results") ?: 10
                val fileFilter = args.getString("file_filter")

                val manager = HybridSearchManager.get(
                    context.appContext, context.workspaceDir, context.conversationId
                )
                // Sync runs before every search, so the hybrid search queries an index refreshed
                // on each call.
                manager.syncIndex()
                var results = manager.hybridSearch(query, maxResults)

                // When a file filter is specified, the filter is applied
                // and results are deduplicated per file → ranked by best score.
                if (fileFilter != null && fileFilter.isNotBlank()) {
                    // The filter runs on hits already capped at maxResults, so it can only shrink
                    // them. For example, with 10 hits of which 3 chunks come from 2 diary paths,
                    // filter "diary" leaves 2 results. The !! cannot fail because each groupBy
                    // group holds at least one element.
                    results = results
                        .filter { it.filePath.contains(fileFilter, ignoreCase = true) }
                        .groupBy { it.filePath }
                        .values
                        .map { fileResults -> fileResults.maxByOrNull { it.score }!! }
                        .sortedByDescending { it.score }
                        .take(maxResults)
                }

                // When a filter is specified, also list matching files directly
                // so the agent knows ALL files that exist (not just top semantic matches)
                val diaryFiles = if (fileFilter != null && fileFilter.isNotBlank()) {
                    // This listing bypasses the search, so files that scored too low still appear.
                    listFilesByFilter(context.workspaceDir, fileFilter)
                } else {
                    emptyList()
                }

                // Finding nothing counts as success with an explanatory message, not as an error.
                if (results.isEmpty() && diaryFiles.isEmpty()) {
                    return@withContext ToolResult.success(
                        "No memories found for \"$query\". This is normal if no memories have been stored yet."
                    )
                }

                val sb = StringBuilder()

                // List matching files first (complete inventory)
                if (diaryFiles.isNotEmpty()) {
                    sb.appendLine("Found ${diaryFiles.size} files matching \"$fileFilter\" (complete list):")
                    diaryFiles.forEachIndexed { i, file ->
                        val filePreview = try {
                            // Preview is the first 120 characters after trimming, with newlines
                            // flattened to spaces. A file that cannot be read gets an empty
                            // preview instead of failing the whole search.
                            file.readText().trim().take(120).replace('\n', ' ')
                        } catch (_: Exception) {
                            ""
                        }
                        sb.appendLine()
                        sb.appendLine("${i + 1}. [${classifyFile(file.absolutePath, "file")}] ${file.name}")
                        sb.appendLine("   Preview: $filePreview")
                    }
                }

                // Then top semantic search matches for relevance ranking
                if (results.isNotEmpty()) {
                    sb.appendLine()
                    sb.appendLine("Top semantic matches (one per file):")
                    results.forEachIndexed { i, r ->
                        sb.appendLine()
                        // Numbering is one-based. The label comes from the path first, and
                        // r.source is used only when the path matches no keyword.
                        sb.appendLine("${i + 1}. [${classifyFile(r.filePath, r.source)}] ${r.filePath}")
                        // String.format uses the default locale, so the decimal separator can
                        // vary.
                        sb.appendLine("   Score: ${"%.3f".format(r.score)}")
                        sb.appendLine("   Snippet: ${r.chunkText.take(MAX_SNIPPET_LEN)}")
                    }
                }

                // trimEnd drops the trailing newline left by the last appendLine.
                ToolResult.success(sb.toString().trimEnd())
            } catch (e: Exception) {
                // Uses the exception message when present, otherwise the exception's own string.
                ToolResult.fail("Error searching memory: ${e.message ?: e}")
            }
        }

    private const val MAX_SNIPPET_LEN = 500

    /**
     * The first matching branch wins, so order matters. "memory/diary/a.md" becomes DIARY because
     * diary is tested before memory, and "MEMORY.md" becomes MEMORY_MD because that test precedes
     * the broader memory one. A path with none of the keywords and a non-conversation source
     * becomes OTHER if it contains ".md", else CONVERSATION.
     */
    private fun classifyFile(filePath: String, source: String): String {
        return when {
            filePath.contains("/diary/", ignoreCase = true) ||
            filePath.contains("diary", ignoreCase = true) -> "DIARY"
            filePath.contains("/knowledge/", ignoreCase = true) ||
            filePath.contains("knowledge", ignoreCase = true) -> "KNOWLEDGE"
            filePath.contains("MEMORY.md", ignoreCase = true) -> "MEMORY_MD"
            filePath.contains("/memory/", ignoreCase = true) ||
            filePath.contains("memory", ignoreCase = true) -> "MEMORY"
            source.contains("conversation", ignoreCase = true) -> "CONVERSATION"
            filePath.contains(".md", ignoreCase = true) -> "OTHER"
            else -> "CONVERSATION"
        }
    }

    /** List ALL .md files matching a filter, bypassing semantic search limits */
    private fun listFilesByFilter(workspaceDir: File, filter: String): List<File> {
        // Each folder is listed non-recursively, and a missing folder yields null from listFiles,
        // which ?.let skips. The memory listing keeps only files, so diary files are added only
        // once, from their own folder.
        val allFiles = mutableListOf<File>()

        // Daily memory files (memory/*.md)
        File(workspaceDir, "memory").listFiles { f ->
            f.isFile && f.name.endsWith(".md", ignoreCase = true)
        }?.let { allFiles.addAll(it) }

        // Diary files (memory/diary/*.md)
        File(workspaceDir, "memory/diary").listFiles { f ->
            f.isFile && f.name.endsWith(".md", ignoreCase = true)
        }?.let { allFiles.addAll(it) }

        // Knowledge files (knowledge/*.md)
        File(workspaceDir, "knowledge").listFiles { f ->
            f.isFile && f.name.endsWith(".md", ignoreCase = true)
        }?.let { allFiles.addAll(it) }

        // MEMORY.md
        File(workspaceDir, "MEMORY.md").let { if (it.exists() && it.isFile) allFiles.add(it) }

        // The filter is matched against the whole absolute path, so it can also match a folder
        // name. For example, "memory" keeps every file under memory/ and memory/diary/ plus
        // MEMORY.md, since the check ignores case. The result is sorted by bare file name, not by
        // path.
        return allFiles
            .filter { it.absolutePath.contains(filter, ignoreCase = true) }
            .sortedBy { it.name }
    }
}
