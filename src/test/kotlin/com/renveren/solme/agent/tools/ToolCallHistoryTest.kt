/*
 * Checks that ToolCallHistoryStore keeps a tool call on disk. After the call is appended and the
 * memory cache is cleared, observing the conversation must give back an equal call, so it has to
 * have been reloaded from storage.
 */
package com.renveren.solme.agent.tools

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.SolmeApplication
import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolCallHistoryTest {

    @Test
    fun theStartedAppKeepsToolHistoryOnDisk() {
        // append and observe take no Context, so the test first checks that Robolectric started
        // the app as SolmeApplication.
        assertTrue(ApplicationProvider.getApplicationContext<Context>() is SolmeApplication)
        val conv = "conv-history"
        val call = ToolCallInfo("web_search", """{"query":"green tea"}""", "Found 1 results", ToolCallStatus.SUCCESS, "msg-1")

        ToolCallHistoryStore.append(conv, call)
        ToolCallHistoryStore.clearMemoryCache()

        // observe returns a state whose current value holds the conversation's history list.
        assertEquals(listOf(call), ToolCallHistoryStore.observe(conv).value.history)
    }
}
