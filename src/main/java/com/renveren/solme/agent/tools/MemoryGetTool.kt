/*
 * Reads a workspace file as UTF-8 text and returns a chosen window of its lines under a short
 * header. execute parses the JSON arguments, resolves the requested path against the workspace
 * directory, refuses any path that resolves outside it, then slices the text by line and formats
 * the reply. Every failure, whether a bad argument, a missing file or a thrown exception, comes
 * back as a failed ToolResult rather than propagating.
 */
package com.renveren.solme.agent.tools

import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolResult
import com.renveren.solme.agent.getInt
import com.renveren.solme.agent.getString
import com.renveren.solme.agent.parseToolArguments
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Memory Get Tool
 * 
 * Reads the content of a memory file from the workspace, optionally a line range.
 */
object MemoryGetTool : Tool {
    
    override val name = "memory_get"
    
    override val description = "Read content from a memory file in the TA's workspace. " +
        "Use this to get full context from a memory file or a specific line range."
    
    override val parameters = mapOf(
        "type" to "object",
        "properties" to mapOf(
            "file_path" to mapOf(
                "type" to "string",
                "description" to "Path to the file to read, relative to the workspace. " +
                    "Supports any workspace file: MEMORY.md, memory/*.md, knowledge/*.md, etc."
            ),
            "start_line" to mapOf(
                "type" to "integer",
                "description" to "Starting line number (1-based, default: 1)",
                "default" to 1
            ),
            "num_lines" to mapOf(
                "type" to "integer",
                "description" to "Number of lines to read (reads to end if omitted)"
            )
        ),
        "required" to listOf("file_path")
    )
    
    override suspend fun execute(arguments: String, context: ToolContext): ToolResult = 
        withContext(Dispatchers.IO) {
            try {
                val parsed = parseToolArguments(arguments)
                val filePath = parsed.getString("file_path")
                    ?: return@withContext ToolResult.fail("file_path parameter is required")
                // A start_line of 0 or below is clamped to 1; a missing num_lines stays null and
                // means read to the end.
                val startLine = (parsed.getInt("start_line") ?: 1).coerceAtLeast(1)
                val numLines = parsed.getInt("num_lines")
                
                // Security: normalize paths for comparison
                val workspacePath = context.workspaceDir.canonicalFile
                // Both sides are canonicalized so ".." segments and symlinks are resolved before
                // comparing; the prefix test appends the separator so a sibling directory such as
                // "workspace2" cannot match "workspace".
                val targetFile = File(context.workspaceDir, filePath).canonicalFile
                
                // Ensure target file is within workspace
                if (!targetFile.path.startsWith(workspacePath.path + File.separator) 
                    && targetFile != workspacePath) {
                    return@withContext ToolResult.fail("Access denied: path outside workspace")
                }
                
                // Check if file exists
                if (!targetFile.exists()) {
                    return@withContext ToolResult.fail("File not found: $filePath")
                }
                
                if (!targetFile.isFile) {
                    return@withContext ToolResult.fail("Not a regular file: $filePath")
                }
                
                // Read content
                val content = targetFile.readText(Charsets.UTF_8)
                // Splitting on '\n' alone means a trailing newline yields a final empty line, so
                // "a\nb\n" counts as 3 lines, and CRLF files keep '\r' on each line.
                val lines = content.split('\n')
                
                // Apply line range
                val startIdx = (startLine - 1).coerceIn(0, lines.size)
                val endIdx = numLines?.let { (startIdx + it).coerceAtMost(lines.size) } ?: lines.size
                
                val selectedLines = lines.subList(startIdx, endIdx)
                val selectedContent = selectedLines.joinToString("\n")
                
                val result = buildString {
                    appendLine("File: $filePath")
                    // For that example the header reads "Lines: 4-8 (total: 10)".
                    appendLine("Lines: $startLine-${startLine + selectedLines.size - 1} (total: ${lines.size})")
                    appendLine()
                    append(selectedContent)
                }
                
                ToolResult.success(result)
                
            } catch (e: Exception) {
                // When the exception has no message, its toString is used so the failure text is
                // never empty.
                ToolResult.fail("Error reading memory file: ${e.message ?: e.toString()}")
            }
        }
}
