/*
 * Checks ToolRegistry's per-conversation tool switches. It covers the default enabled list, the
 * list after one tool is switched on and two are switched off, and whether toToolDefinitions keeps
 * the same names in the same order.
 */
package com.renveren.solme.agent.tools

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.agent.ToolRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolRegistryTest {

    @Test
    fun enabledToolsFollowTheConversationsSwitches() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val conv = "conv-switches"
        fun enabled() = ToolRegistry.getEnabledTools(app, conv).map { it.name }

        // With no switches set, web_search is not in the enabled list.
        assertEquals(
            listOf("memory_search", "memory_get", "get_message_context", "scheduler_create", "scheduler_list",
                "scheduler_cancel", "grant_diary_access"),
            enabled()
        )

        ToolRegistry.setToolEnabled(app, conv, "web_search", true)
        ToolRegistry.setToolEnabled(app, conv, "memory_search", false)
        ToolRegistry.setToolEnabled(app, conv, "scheduler_create", false)

        // The expected list keeps memory_search even though it was switched off, drops
        // scheduler_create, and places web_search between scheduler_cancel and grant_diary_access.
        // Its position does not follow the order in which the switches were set.
        assertEquals(
            listOf("memory_search", "memory_get", "get_message_context", "scheduler_list",
                "scheduler_cancel", "web_search", "grant_diary_access"),
            enabled()
        )
        // The definitions sent to the model must carry the same names, in the same order, as the
        // enabled tools.
        assertEquals(enabled(), ToolRegistry.toToolDefinitions(ToolRegistry.getEnabledTools(app, conv)).map { it.function.name })
    }
}
