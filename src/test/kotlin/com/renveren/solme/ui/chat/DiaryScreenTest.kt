/*
 * Checks the diary's access gate end to end. setUp starts an LlmStandIn server, saves an
 * OpenAI-compatible ApiConfig aimed at its baseUrl and apiKey, and saves a TA and conversation
 * that use that config; tearDown closes the server after each test. The test has DiaryManager
 * write one entry through that server, opens the chat, reaches the diary through the chat's
 * overflow menu, and expects the entry hidden behind a lock page whose button returns to the chat.
 * After DiaryAccessManager grants that day, the same path shows the entry's text.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.DiaryAccessManager
import com.renveren.solme.data.local.memory.DiaryManager
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.settings.openRoute
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.LlmStandIn

/** The TA's diary, opened from the chat menu, with a diary entry written by DiaryManager against the stand-in LLM. */
@RunWith(RobolectricTestRunner::class)
class DiaryScreenTest {
    /**
     * The rule launches MainActivity before each test, so helpers can read rule.activity and its
     * navController.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var standIn: LlmStandIn
    private lateinit var apiConfig: ApiConfig
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val convId = "conv-xiaoxing"
    private val folder = "小星"

    @Before
    fun setUp() {
        // start() is chained because the server's baseUrl and apiKey are read right below to build
        // the config.
        standIn = LlmStandIn().start()
        apiConfig = ApiConfig(
            id = "stand-in", name = "stand-in", baseUrl = standIn.baseUrl, apiKey = standIn.apiKey,
            apiType = ApiType.OPENAI_COMPATIBLE, modelName = "stand-in-chat"
        )
        DataStore.saveApiConfig(context, apiConfig)
        DataStore.saveTA(context, TA(id = "ta-xiaoxing", name = "小星", workspaceFolder = folder, apiConfigId = "stand-in"))
        DataStore.saveConversation(context, Conversation(id = convId, title = "小星", apiConfigId = "stand-in", taId = "ta-xiaoxing"))
    }

    @After
    fun tearDown() {
        standIn.close()
    }

    /**
     * Substring match, so a text embedded in a longer label also counts as shown.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Expects the chat screen on top: "更多" is the content description of its menu button and "日记"
     * the menu item that leads to the diary route.
     */
    private fun openDiaryFromTheChatMenu() {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("日记").performClick()
        rule.waitUntil(30_000) { rule.activity.navController?.currentDestination?.route == "diary/{conversationId}" }
    }

    @Test
    fun anEntryWrittenByDiaryManagerIsLockedUntilAccessIsGrantedThenShown() {
        val written = runBlocking {
            // The last argument is the text later expected on the unlocked entry page.
            DiaryManager(context, convId, folder).generateDiary(apiConfig, "阿青", "小星", 1L, "我们一起看了流星雨")
        }
        // generateDiary reports whether an entry was written; everything below depends on one file
        // existing.
        assertTrue(written)
        // single() throws unless the diary directory holds exactly one file; its name without
        // extension is the date key the grant below takes.
        val dateKey = WorkspaceManager.getDiaryDir(context, folder).listFiles()!!.single().nameWithoutExtension

        rule.openRoute("chat/$convId")
        // Waiting for the menu button shows the chat has composed before the menu is clicked.
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("更多")).fetchSemanticsNodes().isNotEmpty() }
        openDiaryFromTheChatMenu()
        // Locked: the card hides the entry; the date page is the lock page, whose button goes back to the chat.
        rule.waitUntil(30_000) { shown("需要 TA 授权才能查看") }
        // The entry's text must not appear anywhere while the day is locked, not even as a preview
        // on the card.
        assertFalse(shown("流星雨"))
        rule.onNodeWithText("需要 TA 授权才能查看").performClick()
        rule.waitUntil(30_000) { shown("去问问 TA") }
        assertFalse(shown("流星雨"))
        rule.onNodeWithText("去问问 TA").performClick()
        rule.waitUntil(30_000) { rule.activity.navController?.currentDestination?.route == "chat/{conversationId}" }

        // The TA grants the day (as its grant_diary_access tool does): the entry shows.
        DiaryAccessManager.grant(context, convId, listOf(dateKey), 5)
        openDiaryFromTheChatMenu()
        // "1 篇" is the entry count on the day's card, which appears once the day is granted.
        rule.waitUntil(30_000) { shown("1 篇") }
        rule.onNodeWithText("1 篇").performClick()
        // Both conditions together mean the page changed from the card list to the entry itself.
        rule.waitUntil(30_000) { shown("我们一起看了流星雨") && !shown("1 篇") }
    }
}
