/*
 * Exercises ConversationStore on one workspace folder under the app's files directory, opened
 * through ConversationStore.forWorkspace and backed by a sessions.db file in that folder. Each
 * test appends messages and then checks them through the store's session, watermark and
 * token-usage queries. The After hook closes the workspace database, so the next test's
 * forWorkspace call opens it again.
 */
package com.renveren.solme.data.local.memory

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.remote.EmbeddingUsage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationStoreTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The folder name is a non-Latin character, so the database path is built from a non-ASCII
     * workspace name.
     */
    private val workspace = File(context.filesDir, "workspaces/林")

    @After
    fun closeDatabase() {
        // This releases the database that SolmeDatabase holds for this workspace;
        // messagesSurviveCloseAndReopen relies on the same call in the middle of a test.
        SolmeDatabase.close(workspace)
    }

    @Test
    fun appendedMessagesReadBackInOrderAndClearKeepsSession() = runBlocking {
        val store = ConversationStore.forWorkspace(context, workspace)
        store.appendMessage("c1", MessageRole.USER, "你好")
        store.appendMessage("c1", MessageRole.ASSISTANT, "你好呀", thinkingContent = "想一想")
        store.appendMessage("c1", MessageRole.USER, "今天天气不错")

        val messages = store.getAllMessages("c1")
        assertEquals(listOf("你好", "你好呀", "今天天气不错"), messages.map { it.content })
        // seq numbers the messages of the conversation from 1, in the order they were appended.
        assertEquals(listOf(1L, 2L, 3L), messages.map { it.seq })
        // The role reads back as a lowercase string, not as the MessageRole enum.
        assertEquals(listOf("user", "assistant", "user"), messages.map { it.role })
        assertEquals("想一想", messages[1].thinkingContent)
        // The session row's msgCount follows the three appends.
        assertEquals(3, store.getSession("c1")!!.msgCount)
        // The database file sits directly in the workspace folder, not in a subfolder.
        assertTrue(File(workspace, "sessions.db").exists())

        store.clearMessagesButKeepSession("c1")
        assertTrue(store.getAllMessages("c1").isEmpty())
        assertNotNull(store.getSession("c1"))
        // The watermark returns to 0, so every message appended afterwards counts as after it.
        assertEquals(0L, store.getWatermark("c1"))
        // Numbering restarts at 1 after the clear.
        store.appendMessage("c1", MessageRole.USER, "重新开始")
        assertEquals(listOf(1L), store.getMessagesAfterWatermark("c1").map { it.seq })
    }

    @Test
    fun messagesSurviveCloseAndReopen() = runBlocking {
        // The store instance is discarded at once, so only the database file can carry the message
        // over.
        ConversationStore.forWorkspace(context, workspace).appendMessage("c1", MessageRole.USER, "记住我")
        // ResetConversationAndNavigate, export and import close the workspace database first.
        SolmeDatabase.close(workspace)
        val reopened = ConversationStore.forWorkspace(context, workspace)
        assertEquals(listOf("记住我"), reopened.getAllMessages("c1").map { it.content })
    }

    @Test
    fun clearContextMovesWatermarkPastLastMessage() = runBlocking {
        val store = ConversationStore.forWorkspace(context, workspace)
        store.appendMessage("c1", MessageRole.USER, "一")
        store.appendMessage("c1", MessageRole.ASSISTANT, "二")
        // clearContext returns how many session rows it moved: 1 for c1.
        assertEquals(1, store.clearContext("c1"))
        assertTrue(store.getMessagesAfterWatermark("c1").isEmpty())
        // Messages behind the watermark are still stored and still read back in order; only the
        // view after the watermark becomes empty.
        assertEquals(listOf("一", "二"), store.getMessagesBeforeWatermark("c1").map { it.content })
        // An unknown session has no row to move.
        assertEquals(0, store.clearContext("nobody"))
    }

    @Test
    fun embeddingUsageIsRecordedAsEmbeddingWithTotalFallback() = runBlocking {
        val store = ConversationStore.forWorkspace(context, workspace)
        store.recordEmbeddingUsage("c1", "bge-m3", "cfg", EmbeddingUsage(promptTokens = null, totalTokens = 12))
        // A usage with no tokens at all records nothing.
        store.recordEmbeddingUsage("c1", "bge-m3", "cfg", EmbeddingUsage())

        // single() also checks that the call with an empty usage added no row.
        val usage = store.getAllTokenUsage().single()
        assertEquals("embedding", usage.source)
        assertEquals(12, usage.inputTokens)
        assertEquals(12, usage.totalTokens)
        // The per-conversation cache summary counts the same row, so its input is 12 as well.
        assertEquals(12, store.getConversationCacheSummary("c1")!!.inputTokens)
    }
}
