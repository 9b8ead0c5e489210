/*
 * Exercises the tool-status sheet reached from a chat's menu. setUp saves a TA and its
 * conversation; openSheet navigates to the chat, opens the sheet, waits for the memory_search card
 * and runs the main looper past the sheet's delayed expand. One test edits memory_search's running
 * text and checks that ToolStatusConfig stores it while the success text keeps its resource
 * default. The other presses scheduler_list's test button and checks that one successful call
 * lands in ToolCallHistoryStore, shows as a bubble in the chat, and opens a detail with its
 * result.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.R
import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.agent.ToolStatusConfig
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.workspace.WorkspaceManager
import kotlinx.coroutines.runBlocking
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tool-status sheet, opened from the chat's menu. */
@RunWith(RobolectricTestRunner::class)
class ToolStatusSheetTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val convId = "conv-tools"

    @Before
    fun setUp() {
        DataStore.saveTA(context, TA(id = "ta-tools", name = "小桃", workspaceFolder = "小桃"))
        DataStore.saveConversation(context, Conversation(id = convId, title = "小桃", taId = "ta-tools"))
    }

    /**
     * Exact match, unlike the substring helper elsewhere: the text must equal a whole node's text.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun openSheet() {
        // navController is null until the activity sets it, and navigating needs a graph with a
        // current destination.
        rule.waitUntil(30_000) { rule.activity.navController?.currentDestination != null }
        // runOnUiThread because NavController.navigate must be called on the main thread.
        rule.runOnUiThread { rule.activity.navController!!.navigate("chat/$convId") }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("工具状态").performClick()
        rule.waitUntil(30_000) { shown("memory_search") }
        // The sheet expands itself 120 ms after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        rule.waitForIdle()
    }

    @Test
    fun aToolShowsItsStatusTextAndAnEditedTextIsSaved() {
        openSheet()
        // Before any edit the card shows the running text from resources.
        assertTrue(shown(context.getString(R.string.tool_status_memory_search_running)))

        // The first card is memory_search; its texts open filled with the defaults.
        rule.onAllNodesWithText("编辑")[0].performClick()
        // Matching both an editable node and the text picks the running field, not the card label
        // that shows the same string.
        val runningField = hasSetTextAction() and hasText(context.getString(R.string.tool_status_memory_search_running))
        rule.waitUntil(30_000) { rule.onAllNodes(runningField).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(runningField).performTextReplacement("翻找回忆中")
        rule.onNodeWithText("保存").performClick()

        rule.waitUntil(30_000) { shown("翻找回忆中") }
        // The !! asserts that a custom entry now exists for this conversation and tool.
        val saved = ToolStatusConfig.getCustomStatusText(context, convId, "memory_search")!!
        assertEquals("翻找回忆中", saved.running)
        // Only the running field was edited, so the success text must still equal its resource
        // default.
        assertEquals(context.getString(R.string.tool_status_memory_search_success), saved.success)
        // The card is now marked as customized.
        assertTrue(shown(context.getString(R.string.chat_customized)))
    }

    @Test
    fun theTestActionRunsTheToolIntoTheChatsToolHistoryAndItsBubbleOpensTheDetail() {
        // The run is hung under the last message, where its bubble shows.
        val store = ConversationStore.forWorkspace(context, WorkspaceManager.getTAFolder(context, "小桃"))
        // runBlocking so the session and its one user message exist before the sheet opens.
        runBlocking {
            store.ensureSession(convId, "小桃")
            store.appendMessage(convId, MessageRole.USER, "在吗")
        }
        openSheet()
        // Scrolls the list that holds the test buttons to the item keyed "scheduler_list", so that
        // card is composed and on screen.
        rule.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("测试"))).performScrollToKey("scheduler_list")
        // The test button of the scheduler_list card: the first one below its name.
        val nameTop = rule.onNodeWithText("scheduler_list").fetchSemanticsNode().boundsInRoot.top
        // Picks the nearest test button below the name. For a name top of 400 and button tops of
        // 120, 460 and 900, the filter keeps 460 and 900, and minBy returns the node at 460.
        val buttonId = rule.onAllNodesWithText("测试").fetchSemanticsNodes()
            .filter { it.boundsInRoot.top > nameTop }
            .minBy { it.boundsInRoot.top }.id
        // Matches by semantics id because several nodes share the text "测试".
        rule.onNode(SemanticsMatcher("scheduler_list's test button") { it.id == buttonId }).performClick()

        // Running (the test waits 1.2 s), then the result in the history; the one call never reads "x2".
        val twice = hasText(" x2", substring = true)
        // Each poll advances the main looper by 200 ms, so the 1.2 s wait passes in about six
        // polls; the zero-count check runs on every poll, so a doubled label at any moment of the
        // run fails the test.
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            rule.onAllNodes(twice).assertCountEquals(0)
            ToolCallHistoryStore.observe(convId).value.history.any { it.toolName == "scheduler_list" && it.status != ToolCallStatus.RUNNING }
        }
        // The newest entry is the one call this test made.
        val done = ToolCallHistoryStore.observe(convId).value.history.last()
        assertEquals(ToolCallStatus.SUCCESS, done.status)
        // The result is passed as the message, so a failure prints what the tool returned.
        assertTrue(done.result!!, done.result!!.contains("暂无"))

        // The bubble is found by the scheduler_list success text from resources.
        val bubble = hasText(context.getString(R.string.tool_status_scheduler_list_success))
        rule.waitUntil(30_000) { rule.onAllNodes(bubble).fetchSemanticsNodes().isNotEmpty() }
        // Checked again once the bubble shows, so the finished call is also listed only once.
        rule.onAllNodes(twice).assertCountEquals(0)
        rule.onNode(bubble).performClick()
        // Substring match, since the detail shows the result inside longer text.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("暂无定时任务", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
