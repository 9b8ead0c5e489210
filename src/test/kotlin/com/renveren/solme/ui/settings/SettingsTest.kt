package com.renveren.solme.ui.settings

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.LocalPreset
import com.renveren.solme.data.model.ProviderType
import com.renveren.solme.data.model.WebSearchConfig
import com.renveren.solme.data.user.FirstRunFlag
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.llm.LlmStandIn

/**
 * The qualifier gives every test a 400 by 800 dp screen, so which rows need performScrollTo stays
 * the same from run to run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class SettingsTest {

    /**
     * The empty rule launches no activity of its own; it finds the Compose content of whatever
     * activity openSettings starts through ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Replaced for each test by setUp; the local-setup test closes it and starts a keyless one,
     * and tearDown closes whichever instance is current at the end.
     */
    private lateinit var standIn: LlmStandIn

    @Before
    fun setUp() {
        // Set before the activity launches, so the first-run onboarding does not open over the
        // pages under test.
        FirstRunFlag.setOnboardingDone(app)
        standIn = LlmStandIn().start()
    }

    @After
    fun tearDown() {
        standIn.close()
    }

    /** Launches the app past the splash, opens the account tab, then the settings page and [row] on it. */
    private fun openSettings(row: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            // The main clock is moved on 300 ms so the splash gives way before the tab bar is
            // tapped.
            rule.mainClock.advanceTimeBy(300)
            rule.onNodeWithText("我").performClick()
            rule.onNodeWithText("设置").performClick()
            // With no row given, the test is left on the settings page itself.
            row?.let { rule.onNodeWithText(it).performClick() }
        }

    /**
     * Pairing hasSetTextAction with the label text matches only the editable field, not a plain
     * Text node that carries the same words.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    /** Waits for a reply from the stand-in to show [text]. */
    private fun awaitText(text: String, substring: Boolean = false) {
        // Counting nodes inside waitUntil does not throw while the reply is still pending; the
        // wait fails only after 10 seconds pass with no match.
        rule.waitUntil(10_000) { rule.onAllNodesWithTextCount(text, substring) > 0 }
    }

    /**
     * With substring false the node's whole text has to equal text, so a longer message that
     * merely contains it does not count.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean) =
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size

    /** Fills the ApiConfig form the manager's add button opens. */
    private fun fillApiForm(key: String) {
        rule.onNodeWithContentDescription("添加 API").performClick()
        field("名称").performTextInput("Stand-in")
        field("Base URL").performTextInput(standIn.baseUrl)
        field("API Key").performTextInput(key)
    }

    /**
     * Each row is tapped from the settings page and the route the NavController lands on is
     * compared with the expected one.
     */
    @Test
    fun settingsPageOpensTheExtrasScreens() {
        openSettings().use { scenario ->
            mapOf(
                "技能" to "settings/skills",
                "表情包设置" to "sticker_packs",
                "主题" to "settings/theme",
                "首页背景" to "settings/home_backdrop",
                "屏幕刷新率" to "settings/frame_rate",
                "关于与支持" to "settings/about",
            ).forEach { (row, route) ->
                rule.onNodeWithText(row).performScrollTo().performClick()
                rule.waitForIdle()
                // The route is read on the activity's thread after the tap has settled.
                scenario.onActivity { assertEquals(route, it.navController?.currentDestination?.route) }
                // Popping back returns to the settings page so the next row in the map can be
                // tapped.
                scenario.onActivity { it.navController?.popBackStack() }
            }
            // The share-logs row sits at the bottom of the page, so it is only reached by
            // scrolling.
            rule.onNodeWithText("分享日志").performScrollTo().assertExists()
        }
    }

    @Test
    fun openAiConfigIsTestedGivenAFetchedModelSavedAndListed() {
        openSettings("模型管理").use {
            fillApiForm(standIn.apiKey)
            // The model list comes from the server; picking one fills the model field.
            rule.onNodeWithText("获取模型").performClick()
            // Seeing the embedding model's entry shows the fetched list is on screen before the
            // chat model is picked from it.
            awaitText("stand-in-embed")
            rule.onNodeWithText("stand-in-chat").performClick()
            field("模型名称").assert(hasText("stand-in-chat"))

            rule.onNodeWithText("测试连接").performClick()
            // Only the prefix of the success message is fixed; the model's own reply follows it,
            // hence the substring match.
            awaitText("连接成功，模型回复：", substring = true)

            rule.onNodeWithText("保存").performClick()
            rule.onNodeWithText("Stand-in").assertExists()
            // As the only saved config it carries the default badge, and getDefaultApiConfig below
            // returns it.
            rule.onNodeWithText("默认").assertExists()
            val saved = DataStore.getDefaultApiConfig(app)!!
            assertEquals(standIn.baseUrl, saved.baseUrl)
            assertEquals(ApiType.OPENAI_COMPATIBLE, saved.apiType)
            assertEquals("stand-in-chat", saved.modelName)
            assertEquals(standIn.apiKey, saved.apiKey)
        }
    }

    /**
     * Advanced settings are saved, and then a chat on that config shows a context ring whose popup
     * names the saved window.
     */
    @Test
    fun cloudConfigSavedWithAContextWindowShowsTheTokenRingInItsChat() {
        openSettings("模型管理").use { scenario ->
            fillApiForm(standIn.apiKey)
            field("模型名称").performTextInput("stand-in-chat")
            rule.onNodeWithText("高级设置").performClick()
            field("上下文长度（0 为未知）").performScrollTo().performTextClearance()
            field("上下文长度（0 为未知）").performTextInput("128000")
            field("最大输出 token").performScrollTo().performTextClearance()
            field("最大输出 token").performTextInput("8192")
            // onNode needs exactly one toggleable node in the form; tapping it turns on the flag
            // that is read back below as supportsVision true.
            rule.onNode(isToggleable()).performScrollTo().performClick()
            rule.onNodeWithText("开启").performScrollTo().performClick()
            rule.onNodeWithText("最大").performScrollTo().performClick()
            rule.onNodeWithText("保存").performScrollTo().performClick()

            // single() fails the test unless exactly one config was saved.
            val saved = DataStore.getAllApiConfigs(app).single()
            assertEquals(
                listOf(128000, 8192, true, ApiConfig.THINKING_ON, ApiConfig.EFFORT_MAX),
                listOf(saved.contextWindow, saved.maxTokens, saved.supportsVision, saved.thinkingMode, saved.thinkingEffort)
            )
            // A chat on this config shows the ring of its context window in the top bar.
            DataStore.saveConversation(app, Conversation(id = "conv-ring", title = "环", apiConfigId = saved.id))
            // The chat is opened by route, since a conversation on this config exists only in
            // DataStore.
            scenario.onActivity { it.navController!!.navigate("chat/conv-ring") }
            // The ring is found by its progress-bar semantics, not by any text.
            val ring = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
            rule.waitUntil(10_000) { rule.onAllNodes(ring).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(ring).performClick()
            // Tapping the ring shows the used count over the window, for example "/ 128000 tokens"
            // for the window entered above.
            rule.onNodeWithText("/ 128000 tokens", substring = true).assertExists()
        }
    }

    @Test
    fun wrongKeyShowsTheTestsError() {
        openSettings("模型管理").use {
            fillApiForm("wrong-key")
            field("模型名称").performTextInput("stand-in-chat")
            rule.onNodeWithText("测试连接").performClick()
            awaitText("请求失败（HTTP 401）：Incorrect API key provided.")
            // The button is usable again for another try.
            rule.onNodeWithText("测试连接").assertExists()
        }
    }

    @Test
    fun deletingAConfigRemovesItFromListAndStore() {
        // Seeded before launch so the manager lists it as soon as it opens.
        DataStore.saveApiConfig(app, ApiConfig("a", "Old API", standIn.baseUrl, "k", ApiType.ANTHROPIC_COMPATIBLE, "m"))
        openSettings("模型管理").use {
            rule.onNodeWithText("Old API").assertExists()
            // One tap on the delete icon removes the config; no confirmation step comes in
            // between.
            rule.onNodeWithContentDescription("删除").performClick()
            rule.onNodeWithText("Old API").assertDoesNotExist()
            assertTrue(DataStore.getAllApiConfigs(app).isEmpty())
        }
    }

    @Test
    fun editingAConfigUpdatesItInPlace() {
        // maxTokens 1234 and contextWindow 64000 are seeded so the test can check that they
        // survive an edit that touches only the model name.
        DataStore.saveApiConfig(app, ApiConfig("a", "Old API", standIn.baseUrl, "k", ApiType.ANTHROPIC_COMPATIBLE, "m", maxTokens = 1234, contextWindow = 64000))
        openSettings("模型管理").use {
            rule.onNodeWithText("Old API").performClick()
            field("模型名称").performTextClearance()
            field("模型名称").performTextInput("m2")
            rule.onNodeWithText("保存").performClick()
            rule.onNodeWithText("m2").assertExists()
            val saved = DataStore.getAllApiConfigs(app).single()
            // The id stays "a", so the save replaced the stored entry rather than adding a second
            // one.
            assertEquals("a", saved.id)
            assertEquals("m2", saved.modelName)
            // The fields left alone keep their values.
            assertEquals(1234 to 64000, saved.maxTokens to saved.contextWindow)
        }
    }

    @Test
    fun clearingWebSearchResetsTheProviderAndGoesBack() {
        // A usable SearXNG config is stored first so that clearing it has something to reset.
        DataStore.setWebSearchConfig(app, "searxng", WebSearchConfig(provider = "searxng", baseUrl = standIn.baseUrl, enabled = true))
        openSettings("联网搜索").use {
            field("SearXNG 地址").assert(hasText(standIn.baseUrl))
            rule.onNodeWithText("清除此服务商的配置").performClick()
            // The notice shows at once; advancing the clock by 5 seconds then lets the page close
            // and return to the settings list.
            rule.onNodeWithText("搜索配置已清除").assertExists()
            rule.mainClock.advanceTimeBy(5_000)
            rule.onNodeWithText("模型管理").assertExists()
            // Only the provider name is left, and with no address web search counts as not usable.
            assertEquals(WebSearchConfig(provider = "searxng"), DataStore.getWebSearchConfig(app))
            assertFalse(DataStore.isWebSearchUsable(app))
        }
    }

    @Test
    fun localSetupFindsTheServersModelsAndSavesALocalConfig() {
        // A local server asks for no key.
        standIn.close()
        standIn = LlmStandIn(apiKey = "").start()
        openSettings("模型管理").use {
            rule.onNodeWithText("本地模型").performClick()
            rule.onNodeWithText("开始").performClick()
            // The preset row holds more text than the name, hence the substring match.
            rule.onNodeWithText("LM Studio", substring = true).performClick()
            // The preset's address, replaced by the server's, without a scheme as the preset's.
            field("服务地址").assert(hasText("localhost:1234"))
            field("服务地址").performTextClearance()
            field("服务地址").performTextInput(standIn.baseUrl.removePrefix("http://"))
            rule.onNodeWithText("查找模型").performClick()
            awaitText("stand-in-embed")
            rule.onNodeWithText("stand-in-chat").performClick()
            field("模型名称").assert(hasText("stand-in-chat"))
            // SSL / TLS off: the address has no scheme, and the server speaks plain HTTP.
            rule.onAllNodes(isToggleable())[0].performClick()
            rule.onNodeWithText("保存").performClick()

            // Back on the manager, badged as local.
            rule.onNodeWithText("本地").assertExists()
            val saved = DataStore.getAllApiConfigs(app).single()
            assertEquals(ProviderType.LOCAL, saved.providerType)
            assertEquals(LocalPreset.LMSTUDIO, saved.localPreset)
            assertEquals(ApiType.OPENAI_COMPATIBLE, saved.apiType)
            assertEquals(standIn.baseUrl, saved.baseUrl)
            assertEquals("stand-in-chat", saved.modelName)
            // The local config gets an id of its own, since the form never asks for one.
            assertTrue(saved.id.isNotBlank())
        }
    }

    @Test
    fun embeddingConfigIsTestedSavedAndListed() {
        // Embedding configs are kept apart from chat configs: getEmbeddingConfigs, not
        // getAllApiConfigs, is read at the end.
        openSettings("嵌入模型").use {
            rule.onNodeWithContentDescription("添加 API").performClick()
            field("名称").performTextInput("向量")
            field("Base URL").performTextInput(standIn.baseUrl)
            field("API Key").performTextInput(standIn.apiKey)
            field("模型名称").performTextInput("stand-in-embed")
            rule.onNodeWithText("测试连接").performClick()
            awaitText("连接成功，向量维度：64")
            rule.onNodeWithText("保存").performClick()

            rule.onNodeWithText("向量").assertExists()
            val saved = DataStore.getEmbeddingConfigs(app).single()
            assertEquals(standIn.baseUrl, saved.baseUrl)
            assertEquals("stand-in-embed", saved.modelName)
        }
    }

    @Test
    fun webSearchAgainstSearxngIsTestedAndSaved() {
        openSettings("联网搜索").use {
            rule.onNodeWithText("SearXNG").performClick()
            field("SearXNG 地址").performTextInput(standIn.baseUrl)
            rule.onNodeWithText("启用联网搜索").performClick()
            rule.onNodeWithText("测试").performClick()
            awaitText("测试成功，共返回", substring = true)
            rule.onNodeWithText("保存").performClick()

            val saved = DataStore.getWebSearchConfig(app)!!
            assertEquals("searxng", saved.provider)
            assertEquals(standIn.baseUrl, saved.baseUrl)
            // A saved, enabled config with an address makes web search usable, the reverse of the
            // clearing test.
            assertTrue(DataStore.isWebSearchUsable(app))
        }
    }
}
