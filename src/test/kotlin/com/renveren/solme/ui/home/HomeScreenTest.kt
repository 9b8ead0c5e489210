package com.renveren.solme.ui.home

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class HomeScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun freshStores() {
        DataStore.invalidateConversationsCache()
        ConversationsSnapshot.list = emptyList()
    }

    private fun seed(name: String, updatedAt: Long): Conversation {
        val ta = TA(id = "ta-$name", name = name, workspaceFolder = name)
        DataStore.saveTA(app, ta)
        val conv = Conversation(id = "conv-$name", title = name, taId = ta.id, updatedAt = updatedAt, lastMessage = "$name 的消息")
        DataStore.saveConversation(app, conv)
        return conv
    }

    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("Solme")).fetchSemanticsNodes().isNotEmpty() }
        }

    private fun top(text: String): Float = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun aConversationOpensFromTheList() {
        val conv = seed("小林", 1_000L)
        launch().use { scenario ->
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("小林")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("小林").performClick()
            rule.waitForIdle()
            scenario.onActivity {
                val entry = it.navController!!.currentBackStackEntry!!
                assertEquals("chat/{conversationId}", entry.destination.route)
                assertEquals(conv.id, entry.arguments!!.getString("conversationId"))
            }
        }
    }

    @Test
    fun aPinnedConversationComesFirst() {
        seed("新的", 2_000L)
        val older = seed("旧的", 1_000L)
        launch().use {
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("旧的")).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(top("新的") < top("旧的"))
            // Swipe the row left to reveal its actions, then tap its own 置顶.
            val rowY = rule.onNodeWithText("旧的").fetchSemanticsNode().boundsInRoot.center.y
            rule.onRoot().performTouchInput { swipe(Offset(380f, rowY), Offset(40f, rowY), 300) }
            rule.waitForIdle()
            rule.onAllNodesWithText("置顶").fetchSemanticsNodes()
                .single { kotlin.math.abs(it.boundsInRoot.center.y - rowY) < 40f }
                .let { node -> rule.onRoot().performTouchInput { click(node.boundsInRoot.center) } }
            rule.waitUntil(10_000) { top("旧的") < top("新的") }
        }
        assertTrue(DataStore.getConversationById(app, older.id)!!.isPinned)
        assertEquals(older.id, DataStore.getAllConversations(app).first().id)
    }
}
