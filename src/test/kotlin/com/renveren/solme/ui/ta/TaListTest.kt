/*
 * Robolectric Compose tests that drive MainActivity through the TA tab: creating a TA and opening
 * its chat, refusing an empty name, renaming, deleting a group, and deleting a TA. Each test
 * checks both the screen and what DataStore holds afterwards. freshStores runs before every test.
 * A test may then seed DataStore, launches the activity itself, and waits for the nav controller
 * to report a route before clicking. Nodes are found by visible text or content description, so
 * changing those labels in the app breaks these tests.
 */
package com.renveren.solme.ui.ta

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TagGroup
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.home.ConversationsSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaListTest {

    /**
     * An empty rule starts no activity. The tests launch MainActivity themselves, so they can seed
     * data first and query the scenario for its nav controller.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun freshStores() {
        // DataStore and the home list keep process-wide caches; each test starts from its own prefs.
        FirstRunFlag.setOnboardingDone(app)
        DataStore.invalidateConversationsCache()
        ConversationsSnapshot.list = emptyList()
    }

    /**
     * Returns only once the nav controller has a current destination, with up to 30 seconds
     * allowed. Callers close the scenario through use.
     */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            rule.waitUntil(30_000) { navRoute(it) != null }
        }

    /**
     * onActivity runs the block on the main thread and returns after it, so route is already set
     * when it is read. It stays null while the controller or its destination is missing.
     */
    private fun navRoute(scenario: ActivityScenario<MainActivity>): String? {
        var route: String? = null
        scenario.onActivity { route = it.navController?.currentDestination?.route }
        return route
    }

    /**
     * hasText compares the whole text by default, so some node must show exactly this string.
     * After 10 seconds waitUntil fails the test.
     */
    private fun waitForText(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun openTaTab() {
        rule.onNodeWithText("TA").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("创建 TA")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Writes straight to DataStore, and every caller does so before launching. Ids come from the
     * name: 阿青 gives ta-阿青 and conv-阿青, and the conversation is tied to the TA through taId.
     */
    private fun seedTa(name: String): Pair<TA, Conversation> {
        val ta = TA(id = "ta-$name", name = name, workspaceFolder = name)
        DataStore.saveTA(app, ta)
        val conv = Conversation(id = "conv-$name", title = name, taId = ta.id)
        DataStore.saveConversation(app, conv)
        return ta to conv
    }

    @Test
    fun createdTaIsListedAndItsConversationShowsOnTheMessagesTab() {
        launch().use { scenario ->
            openTaTab()
            rule.onNodeWithContentDescription("创建 TA").performClick()
            rule.waitForIdle()
            rule.onNode(hasSetTextAction() and hasText("名字")).performTextInput("小林")
            rule.onNodeWithText("创建").performClick()
            rule.waitUntil(10_000) { navRoute(scenario) == "tas" }

            // single() fails unless exactly one TA was stored by the create flow.
            val ta = DataStore.getAllTAs(app).single()
            assertEquals("小林", ta.name)
            // The new TA's workspace gets a persona whose text opens with a heading of its name.
            assertTrue(WorkspaceManager.readPersona(app, ta.workspaceFolder).startsWith("# 小林"))
            waitForText("小林")

            // Starting a chat makes the TA's one conversation and opens it.
            rule.onNodeWithText("小林").performClick()
            rule.waitUntil(10_000) { navRoute(scenario) == "chat/{conversationId}" }
            val conv = DataStore.getConversationsByTaId(app, ta.id).single()
            scenario.onActivity {
                // The id handed to the chat screen must be that of the one conversation stored for
                // this TA.
                assertEquals(conv.id, it.navController!!.currentBackStackEntry!!.arguments!!.getString("conversationId"))
                // Popping the chat brings the tab bar back, so the messages tab can be clicked.
                it.navController!!.popBackStack()
            }
            rule.onNodeWithText("消息").performClick()
            waitForText("小林")
        }
    }

    @Test
    fun anEmptyNameIsRefused() {
        launch().use {
            openTaTab()
            rule.onNodeWithContentDescription("创建 TA").performClick()
            rule.waitForIdle()
            // Clicking create with the name field untouched must show the error and store nothing.
            rule.onNodeWithText("创建").performClick()
            rule.waitForIdle()
            rule.onNodeWithText("请填写 TA 的名字").assertIsDisplayed()
            assertTrue(DataStore.getAllTAs(app).isEmpty())
        }
    }

    @Test
    fun renamingATaRenamesItsConversation() {
        val (ta, conv) = seedTa("阿青")
        launch().use {
            openTaTab()
            waitForText("阿青")
            rule.onNodeWithContentDescription("阿青 菜单").performClick()
            rule.onNodeWithText("重命名").performClick()
            // onNode fails on more than one match, so the rename dialog's field must be the only
            // editable node.
            rule.onNode(hasSetTextAction()).performTextReplacement("青青")
            rule.onNodeWithText("保存").performClick()
            // No editable node left means the dialog has closed; only then is DataStore read
            // below.
            rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
            waitForText("青青")
            assertEquals("青青", DataStore.getTAById(app, ta.id)!!.name)
            assertEquals("青青", DataStore.getConversationById(app, conv.id)!!.title)
        }
    }

    @Test
    fun aDeletedGroupMovesItsTasToTheDefaultGroup() {
        val (ta, _) = seedTa("阿青")
        DataStore.saveTagGroup(app, TagGroup("g-work", "同事", 1))
        DataStore.saveTA(app, ta.copy(groupId = "g-work"))
        launch().use {
            openTaTab()
            // The header shows the group name with a count, here 1 for the one seeded TA.
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("同事 (1)")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("同事 (1)").performClick()
            rule.onNodeWithText("删除分组").performClick()
            rule.waitUntil(30_000) { DataStore.getAllTagGroups(app).none { it.id == "g-work" } }
            // TAs of a deleted group end up with groupId default.
            assertEquals("default", DataStore.getTAById(app, ta.id)!!.groupId)
        }
    }

    @Test
    fun aDeletedTaAndItsConversationAreGoneAfterAReload() {
        val (ta, conv) = seedTa("小白")
        launch().use {
            openTaTab()
            waitForText("小白")
            rule.onNodeWithContentDescription("小白 菜单").performClick()
            rule.onNodeWithText("删除").performScrollTo().performClick()
            rule.onNodeWithText("删除 小白？").assertExists()
            // onNodeWithText fails on more than one match, so this second click only works once
            // the menu item has left the tree. At that point only the dialog's button reads 删除.
            // The dialog title does not count, because hasText compares the whole string.
            rule.onNodeWithText("删除").performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("小白")).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("消息").performClick()
            waitForText("还没有会话\n去「TA」页添加一位 TA，开始聊天吧")
            rule.onNodeWithText("小白").assertDoesNotExist()
        }
        // Checked after the scenario is closed, against what DataStore holds.
        assertNull(DataStore.getTAById(app, ta.id))
        assertNull(DataStore.getConversationById(app, conv.id))
        assertFalse(DataStore.getAllConversations(app).any { it.taId == ta.id })
    }
}
