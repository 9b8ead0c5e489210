/*
 * Covers the TA profile page of MainActivity under Robolectric. The tests change the model,
 * background, agent mode, tools and usage detail level, delete the TA, clear the chat, and check
 * the streak pill and the companion time line. seed saves configs m1 and m2 pointing at an
 * unreachable localhost address, TA ta-xx using m1 and its conversation; tests that need a real
 * answer re-save both configs against an LlmStandIn. openProfile reaches the profile by route or
 * through the TA's avatar in the chat, then waits for 模型甲, the TA's model name. Each test then
 * reads the stores behind the page, not only the UI.
 */
package com.renveren.solme.ui.home

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.agent.ToolRegistry
import com.renveren.solme.agent.tools.AppUsageTool
import com.renveren.solme.data.usage.UsageStatsHelper
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.model.MoodState
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.ui.chat.TaBackgroundStore
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.llm.LlmStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class FriendHomeTest {

    /**
     * An empty compose rule lets each test launch the activity itself through openProfile.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The workspace folder names where ConversationStore keeps this TA's messages; m1 makes 模型甲
     * the model the profile shows first.
     */
    private val ta = TA(id = "ta-xx", name = "小星", workspaceFolder = "小星", apiConfigId = "m1")
    private val conv = Conversation(id = "conv-xx", title = "小星", taId = "ta-xx")

    @Before
    fun seed() {
        FirstRunFlag.setOnboardingDone(app)
        DataStore.invalidateConversationsCache()
        // Emptied, so conversations from an earlier test don't carry over.
        ConversationsSnapshot.list = emptyList()
        DataStore.saveApiConfig(app, ApiConfig("m1", "模型甲", "http://127.0.0.1:1", "k", ApiType.OPENAI_COMPATIBLE, "a"))
        DataStore.saveApiConfig(app, ApiConfig("m2", "模型乙", "http://127.0.0.1:1", "k", ApiType.OPENAI_COMPATIBLE, "b"))
        DataStore.saveTA(app, ta)
        DataStore.saveConversation(app, conv)
    }

    /**
     * Reads the route on the main thread; it is the destination's pattern with its placeholder,
     * e.g. friend_home/{conversationId}, not the filled-in id.
     */
    private fun route(scenario: ActivityScenario<MainActivity>): String? {
        var route: String? = null
        scenario.onActivity { route = it.navController?.currentDestination?.route }
        return route
    }

    /** Types [text] into the chat's input and sends it. */
    private fun send(text: String) {
        // onNode demands exactly one text field on screen, which has to be the chat input.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    /**
     * Launches the app and opens the TA profile of [conv]: through the TA's avatar beside its
     * message in the chat (after [inChat] there), or straight by route.
     */
    private fun openProfile(viaChat: Boolean, inChat: () -> Unit = {}): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario ->
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("Solme")).fetchSemanticsNodes().isNotEmpty() }
            if (viaChat) {
                scenario.onActivity { it.navController!!.navigate("chat/${conv.id}") }
                // The TA's avatar: the small square clickable at the left edge, beside its message;
                // unlike the input bar's sticker button it has no content description.
                val avatar = {
                    rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().firstOrNull { node ->
                        val b = node.boundsInRoot
                        // Avatar test in root pixels: left edge within 4 to 24, top below 80,
                        // width 24 to 64, square to within 1, with no content description; e.g. a
                        // 40 by 40 node at left 12 and top 120 passes.
                        b.left in 4f..24f && b.top > 80f && b.width in 24f..64f && abs(b.width - b.height) < 1f &&
                            node.config.getOrNull(SemanticsProperties.ContentDescription) == null
                    }
                }
                // Idling the main looper inside the wait lets background message loads post their
                // results, so the avatar can appear.
                rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); avatar() != null }
                // The avatar is looked up again after inChat, since messages that inChat adds can
                // move it.
                inChat()
                rule.waitForIdle()
                val center = avatar()!!.boundsInRoot.center
                // The tap goes through the root at the avatar's center, because the node was found
                // by its bounds rather than by a matcher.
                rule.onRoot().performTouchInput { click(center) }
                rule.waitUntil(30_000) { route(scenario) == "friend_home/{conversationId}" }
            } else {
                scenario.onActivity { it.navController!!.navigate("friend_home/${conv.id}") }
            }
            // Both paths end once 模型甲 shows, so the profile has loaded before any test action.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("模型甲")).fetchSemanticsNodes().isNotEmpty() }
        }

    @Test
    fun modelAndBackgroundChangedOnTheProfileAreStored() {
        runBlocking {
            // A message from the TA is written into its workspace store, so the chat has an avatar
            // beside it to tap.
            ConversationStore.forWorkspace(app, WorkspaceManager.getTAFolder(app, ta.workspaceFolder))
                .appendMessage(conv.id, MessageRole.ASSISTANT, "你好呀")
        }
        openProfile(viaChat = true).use {
            rule.onNodeWithText("模型").performScrollTo().performClick()
            rule.onNodeWithText("模型乙").performClick()
            // The choice is stored on the TA itself and is polled for up to 10 s.
            rule.waitUntil(10_000) { DataStore.getTAById(app, ta.id)!!.apiConfigId == "m2" }

            rule.onNodeWithText("主页背景").performScrollTo().performClick()
            rule.onNodeWithText("极光").performClick()
            rule.waitForIdle()
            // Picking 极光 stores the key builtin:bg_aurora under the conversation id, not under the
            // TA id.
            assertEquals("builtin:bg_aurora", TaBackgroundStore.get(app, conv.id))
            rule.onNodeWithText("主页背景").assertExists()
        }
    }

    @Test
    fun theNextMessageAfterAModelPickedOnTheProfileGoesToThatModel() {
        LlmStandIn().start().use { standIn ->
            DataStore.saveApiConfig(app, ApiConfig("m1", "模型甲", standIn.baseUrl, standIn.apiKey, ApiType.OPENAI_COMPATIBLE, "a"))
            DataStore.saveApiConfig(app, ApiConfig("m2", "模型乙", standIn.baseUrl, standIn.apiKey, ApiType.OPENAI_COMPATIBLE, "b"))
            // Made from the TA, the conversation starts with the TA's model.
            DataStore.saveConversation(app, conv.copy(apiConfigId = ta.apiConfigId))
            openProfile(viaChat = false).use { scenario ->
                rule.onNodeWithText("模型").performScrollTo().performClick()
                rule.onNodeWithText("模型乙").performClick()
                rule.waitUntil(10_000) { DataStore.getTAById(app, ta.id)!!.apiConfigId == "m2" }
                scenario.onActivity { it.navController!!.navigate("chat/${conv.id}") }
                send("hello")
                rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); standIn.chatModels.isNotEmpty() }
                // Exactly one request is expected, and it must name model b, which belongs to m2.
                assertEquals(listOf("b"), standIn.chatModels)
            }
        }
    }

    @Test
    fun theProfileOpenedFromTheChatShowsTheTimeOfThatChat() {
        runBlocking {
            ConversationStore.forWorkspace(app, WorkspaceManager.getTAFolder(app, ta.workspaceFolder))
                .appendMessage(conv.id, MessageRole.ASSISTANT, "你好呀")
        }
        openProfile(viaChat = true) {
            // The chat counts from the message sent (its model can't be reached here).
            send("在吗")
            rule.waitUntil(30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                rule.onAllNodes(hasText("请求失败", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            // A real 1.1 s pause, so the elapsed time is at least one second when the profile
            // shows it.
            Thread.sleep(1_100)
        }.use {
            // The line under the name turns from the signature to the chat time after 5 s.
            rule.mainClock.advanceTimeBy(5_100)
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("已陪伴", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // 已陪伴 must show, but not as 0 seconds, which would mean the sent message's time was
            // not counted.
            rule.onNodeWithText("已陪伴 0 秒").assertDoesNotExist()
        }
    }

    @Test
    fun deletingTheTaOnTheProfileRemovesItsMoodState() {
        // A mood state is seeded so that deleting the TA has one to remove.
        DataStore.saveMoodState(app, MoodState(conversationId = conv.id, mood = MoodState.MOOD_HAPPY))
        openProfile(viaChat = false).use { scenario ->
            rule.onNodeWithText("删除 TA").performScrollTo().performClick()
            rule.onNodeWithText("删除").performClick()
            // After the confirmed delete the app returns to the messages route, and no mood state
            // for any conversation may remain.
            rule.waitUntil(30_000) { route(scenario) == "messages" }
            assertEquals(emptyList<String>(), DataStore.getAllMoodStates(app).map { it.conversationId })
        }
    }

    @Test
    fun theSparkPillShowsTheStreakOfConsecutiveDays() {
        // The app's start moves older (DataStore) messages into the workspace once; these are
        // seeded there after that has run, as an older version's messages would be read.
        val prefs = app.getSharedPreferences("solme_data", android.content.Context.MODE_PRIVATE)
        // The wait gives up after 30 s instead of failing, and the test then carries on.
        val deadline = System.currentTimeMillis() + 30_000
        while (!prefs.getBoolean("memory_migrated_to_room", false) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val zone = ZoneId.systemDefault()
        (2 downTo 0).forEach { daysAgo ->
            val time = LocalDate.now().minusDays(daysAgo.toLong()).atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
            DataStore.saveMessage(app, Message("m$daysAgo", conv.id, MessageRole.USER, "你好", timestamp = time))
        }
        openProfile(viaChat = false).use {
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("火花 3 天")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun clearingTheChatOnTheProfileEmptiesItsMessagesAndKeepsTheConversation() {
        // A lambda, so every use calls forWorkspace again rather than holding one store across the
        // UI actions.
        val store = { ConversationStore.forWorkspace(app, WorkspaceManager.getTAFolder(app, ta.workspaceFolder)) }
        runBlocking { store().appendMessage(conv.id, MessageRole.ASSISTANT, "你好呀") }
        openProfile(viaChat = false).use { scenario ->
            rule.onNodeWithText("清空聊天记录").performScrollTo().performClick()
            rule.onNodeWithText("清空").performClick()
            rule.waitUntil(30_000) { route(scenario) == "messages" }
            // Clearing leaves zero messages in the workspace store, while the conversation and its
            // title stay.
            assertEquals(0, runBlocking { store().getAllMessages(conv.id) }.size)
            assertEquals(conv.title, DataStore.getConversationById(app, conv.id)?.title)
        }
    }

    @Test
    fun agentModeAndAToolTurnedOnOnTheProfileAreStored() {
        openProfile(viaChat = false).use {
            rule.onNodeWithText("Agent 模式").performScrollTo().performClick()
            rule.onNodeWithText("web_search").performScrollTo().performClick()
            rule.waitForIdle()
            assertEquals(true, MemoryConfig.isAgentEnabled(app, conv.id))
            // Only web_search is kept from the enabled list, so any other tools that happen to be
            // enabled don't affect the check.
            assertEquals(listOf("web_search"), ToolRegistry.getEnabledTools(app, conv.id).map { it.name }.filter { it == "web_search" })
        }
    }

    @Test
    fun appUsageToolAsksForUsageAccessAndStoresItsDetailLevel() {
        // Agent mode and get_app_usage are on before launch, and usage access is set to
        // MODE_IGNORED, so the profile offers both the detail level and the grant button.
        MemoryConfig.setAgentEnabled(app, conv.id, true)
        ToolRegistry.setToolEnabled(app, conv.id, "get_app_usage", true)
        val appOps = app.getSystemService(android.app.AppOpsManager::class.java)
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, android.app.AppOpsManager.MODE_IGNORED)
        openProfile(viaChat = false).use { scenario ->
            rule.onNodeWithText("使用情况详细程度").performScrollTo().performClick()
            rule.onNodeWithText("按应用").performClick()
            // Picking 按应用 stores DETAILED as a level read without a conversation id, and it is
            // checked with no wait.
            assertEquals(UsageStatsHelper.PrivacyLevel.DETAILED, AppUsageTool.getPrivacyLevel(app))
            rule.onNodeWithText("授予使用情况访问权限").performScrollTo().performClick()
            scenario.onActivity {
                // The grant button must start an activity with ACTION_USAGE_ACCESS_SETTINGS;
                // Robolectric records that start instead of opening the settings.
                assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(it).nextStartedActivity.action)
            }
        }
    }
}
