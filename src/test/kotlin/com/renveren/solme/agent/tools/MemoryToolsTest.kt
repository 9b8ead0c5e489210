/*
 * Runs the memory_search and memory_get tools on files written into a temporary workspace.
 * memory_search must report the name of the matching file and the matching line. memory_get
 * returns a header with the line range and total, followed by the requested lines. Paths that
 * resolve outside the workspace are refused with one fixed error message.
 */
package com.renveren.solme.agent.tools

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MemoryToolsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun memorySearchFindsALineWrittenIntoTheMemoryFiles() {
        val workspace = tmp.newFolder("ws")
        File(workspace, "memory").mkdirs()
        // The note sits under the workspace's memory folder, where memory_search is expected to
        // find it.
        File(workspace, "memory/2026-03-02.md").writeText("# 2026-03-02\n\n用户今天开始学萨克斯了，每天练半小时。\n")
        val ctx = toolContext(workspace)

        val result = ctx.call("memory_search", """{"query":"萨克斯"}""")

        assertTrue(result.error, result.success)
        assertTrue(result.content, result.content.contains("2026-03-02.md"))
        assertTrue(result.content, result.content.contains("用户今天开始学萨克斯了"))
    }

    @Test
    fun memoryGetReadsTheRequestedLinesOfAWorkspaceFile() {
        val workspace = tmp.newFolder("ws")
        // Four lines with no trailing newline, so the total reported below is 4.
        File(workspace, "MEMORY.md").writeText("line one\nline two\nline three\nline four")
        val ctx = toolContext(workspace)

        val result = ctx.call("memory_get", """{"file_path":"MEMORY.md","start_line":2,"num_lines":2}""")

        assertTrue(result.error, result.success)
        assertEquals("File: MEMORY.md\nLines: 2-3 (total: 4)\n\nline two\nline three", result.content)
    }

    @Test
    fun memoryGetRefusesAPathOutsideTheWorkspace() {
        val workspace = tmp.newFolder("ws")
        // secret.md sits in the temporary root, one level above the workspace, so "../secret.md"
        // climbs out of it.
        File(tmp.root, "secret.md").writeText("not for the TA")
        // A sibling folder whose name starts with the workspace's own name
        File(tmp.newFolder("ws2"), "other.md").writeText("nor this")
        val ctx = toolContext(workspace)

        val up = ctx.call("memory_get", """{"file_path":"../secret.md"}""")
        // This path resolves to a string that begins with the workspace's path, yet it lies in
        // another folder. It must be refused in the same way as the plain "../" case.
        val sibling = ctx.call("memory_get", """{"file_path":"../ws2/other.md"}""")

        assertFalse(up.success)
        assertEquals("Access denied: path outside workspace", up.error)
        assertFalse(sibling.success)
        assertEquals("Access denied: path outside workspace", sibling.error)
    }
}
