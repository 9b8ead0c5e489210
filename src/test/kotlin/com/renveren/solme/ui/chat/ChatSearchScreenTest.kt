/*
 * Drives chat search end to end under Robolectric. setUp records onboarding as done, saves a TA
 * and a conversation, and writes three messages into that TA's workspace ConversationStore.
 * openSearch launches MainActivity, waits for its NavController to have a destination, then pushes
 * the chat and the search route for the conversation. The first test searches a word that two of
 * the messages contain, expects exactly those two hits, then opens one and expects the chat route
 * with a selected node. The second expects the empty-state text for a word no message contains.
 */
package com.renveren.solme.ui.chat

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertCountEquals
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.data.workspace.WorkspaceManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatSearchScreenTest {

    /**
     * createEmptyComposeRule hosts no content of its own; it attaches to whatever activity
     * openSearch launches, so each test must launch one before it queries nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val convId = "conv_search"

    @Before
    fun setUp() {
        // Runs before any launch, so the activity starts with onboarding already recorded as done.
        FirstRunFlag.setOnboardingDone(app)
        DataStore.saveTA(app, TA(id = "ta_search", name = "Lin", workspaceFolder = "Lin"))
        DataStore.saveConversation(app, Conversation(id = convId, title = "Lin", taId = "ta_search"))
        // The store is keyed by the folder "Lin", the same workspaceFolder given to the TA above,
        // so messages written here are the ones the search screen reads for convId.
        val store = ConversationStore.forWorkspace(app, WorkspaceManager.getTAFolder(app, "Lin"))
        // runBlocking because the store calls suspend, and all three messages must be written
        // before the activity starts.
        runBlocking {
            store.ensureSession(convId, "Lin")
            // Two of the three messages contain the search word, one from each role; the third
            // shares no text with them, which the zero-count check relies on.
            store.appendMessage(convId, MessageRole.USER, "周末想去海边")
            store.appendMessage(convId, MessageRole.ASSISTANT, "海边的日落很好看")
            store.appendMessage(convId, MessageRole.USER, "晚饭吃什么")
        }
    }

    private fun openSearch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario ->
            var activity: MainActivity? = null
            // Polls through onActivity until navController exists and has a current destination;
            // navigating before the graph is set would fail.
            rule.waitUntil(30_000) {
                scenario.onActivity { activity = it }
                activity?.navController?.currentDestination != null
            }
            scenario.onActivity {
                // Pushing the chat before the search gives the same back stack as opening search
                // from inside that chat.
                it.navController!!.navigate("chat/$convId")
                it.navController!!.navigate("chat_search/$convId")
            }
            rule.waitForIdle()
        }

    @Test
    fun aWordOfTwoMessagesListsBothAndOpeningOneReturnsToTheChatWithItsId() {
        openSearch().use { scenario ->
            rule.onNode(hasSetTextAction()).performTextInput("海边")
            // Waits on the tail of the assistant message rather than on the typed word, because
            // the text field also holds the typed word and would match at once.
            rule.waitUntil(30_000) { rule.onAllNodesWithText("的日落很好看", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // Only the first user message contains this text, so one node shows that it is listed
            // once and only once.
            rule.onAllNodesWithText("周末想去", substring = true).assertCountEquals(1)
            rule.onAllNodesWithText("晚饭", substring = true).assertCountEquals(0)

            rule.onNodeWithText("的日落很好看", substring = true).performClick()
            rule.waitForIdle()
            scenario.onActivity {
                val nav = it.navController!!
                // currentDestination.route reports the route pattern with its placeholder, not the
                // path filled in with convId.
                assertEquals("chat/{conversationId}", nav.currentDestination?.route)
            }
            // The chat locates the picked message and highlights it.
            rule.waitUntil(30_000) { rule.onAllNodes(isSelected()).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aSearchWithNoMatchShowsTheEmptyState() {
        openSearch().use {
            rule.onNode(hasSetTextAction()).performTextInput("火星")
            // A wait rather than an assertion, since results are produced asynchronously after the
            // text is typed.
            rule.waitUntil(30_000) { rule.onAllNodesWithText("无搜索结果").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
