/*
 * Exercises the get_message_context tool against a real ConversationStore in a temporary
 * workspace. One test stores eight messages that alternate between user and assistant and asks for
 * the window around one of them. The other asks for an id that was never stored. Both go through
 * the shared toolContext and call helpers, so the tool is looked up in the registry and run with a
 * ToolContext, as the agent does.
 */
package com.renveren.solme.agent.tools

import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.model.MessageRole
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GetMessageContextToolTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun returnsTheMessagesAroundAStoredOne() {
        val ctx = toolContext(tmp.newFolder("ws"))
        val store = ConversationStore.forWorkspace(ctx.appContext, ctx.workspaceDir)
        // Messages 1 to 8 are appended in order, and appendMessage's results are kept, so ids[i]
        // is the stored id of message i+1.
        val ids = runBlocking {
            (1..8).map { i ->
                store.appendMessage(
                    sessionId = ctx.conversationId,
                    role = if (i % 2 == 1) MessageRole.USER else MessageRole.ASSISTANT,
                    content = "第${i}条消息"
                )
            }
        }

        // ids[4] is the fifth message. With two before and one after, the expected window is
        // messages 3, 4, 5 and 6.
        val result = ctx.call("get_message_context", """{"message_id":${ids[4]},"before":2,"after":1}""")

        assertTrue(result.error, result.success)
        // The pattern captures a single digit, which is enough for messages 1 to 8. It collects
        // the numbers of the messages in the order they appear in the output.
        val shown = Regex("第(\\d)条消息").findAll(result.content).map { it.groupValues[1].toInt() }.toList()
        assertEquals(listOf(3, 4, 5, 6), shown)
        assertTrue(result.content, result.content.contains(" ← 被引用的消息: 第5条消息"))
    }

    @Test
    fun unknownMessageIdFails() {
        val ctx = toolContext(tmp.newFolder("ws"))

        // No message was stored in this workspace, so any id must fail, and the error names the id
        // that was asked for.
        val result = ctx.call("get_message_context", """{"message_id":4242}""")

        assertFalse(result.success)
        assertEquals("消息 #4242 不存在（可能已被删除）", result.error)
    }
}
