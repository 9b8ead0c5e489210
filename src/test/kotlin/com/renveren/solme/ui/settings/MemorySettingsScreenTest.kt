/*
 * Tests the memory settings hub and its sections for one conversation id, with every test starting
 * on the hub route. openHub waits until MainActivity's NavController has a destination before
 * navigating. Labels are resolved from string resources through text, so lookups match whatever
 * the screen formats. Values are read back from MemoryConfig for this conversation. Reopening a
 * section then checks that the screen shows the stored value.
 */
package com.renveren.solme.ui.settings

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.renveren.solme.MainActivity
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.model.EmbeddingConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The memory settings hub and its sections, opened from MainActivity's NavHost. */
@RunWith(RobolectricTestRunner::class)
class MemorySettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The hub route and every MemoryConfig read use this id, so the settings under test belong to
     * this one conversation.
     */
    private val conversationId = "conv-memory-settings"

    /**
     * Resolves a string resource with format arguments, the same way the screen formats its labels
     * and summaries.
     */
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun route() = rule.activity.navController!!.currentDestination!!.route

    @Before
    fun openHub() {
        // The NavController has no current destination until its graph is set, and navigating
        // before then would fail.
        rule.waitUntil(5_000) { rule.activity.navController?.currentDestination != null }
        rule.runOnIdle { rule.activity.navController!!.navigate(memorySettingsRoute(conversationId)) }
        rule.waitForIdle()
    }

    private fun openSection(row: Int, section: String) {
        // The row is scrolled into view before the click because lower rows can sit off screen.
        // The route must then be the hub route plus /section.
        rule.onNodeWithText(text(row)).performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("$MEMORY_SETTINGS_ROUTE/$section", route())
    }

    private fun back() {
        rule.runOnIdle { rule.activity.navController!!.popBackStack() }
        rule.waitForIdle()
    }

    private fun enterNumber(value: String) {
        // Assumes the open dialog holds exactly one text field. performTextReplacement replaces
        // its whole content rather than appending to it.
        rule.onNode(hasSetTextAction()).performTextReplacement(value)
        rule.onNodeWithText(text(R.string.memory_save)).performClick()
        rule.waitForIdle()
    }

    @Test
    fun hubOpensEachOfItsSixSections() {
        assertEquals(MEMORY_SETTINGS_ROUTE, route())
        // The sections show once memory is switched on.
        rule.onNodeWithText(text(R.string.memory_enable)).performClick()
        rule.waitForIdle()
        // Enabling must be stored for this conversation before the section rows are used.
        assertEquals(true, MemoryConfig.isMemoryEnabled(rule.activity, conversationId))

        val sections = listOf(
            R.string.memory_context_trimming to "context",
            R.string.memory_daily_flush to "flush",
            R.string.memory_deep_dream to "dream",
            R.string.memory_prompt_customization to "prompts",
            R.string.memory_ai_diary to "diary",
            R.string.memory_search_method to "search",
        )
        // Each section is opened and then popped, so every row is clicked from the hub.
        for ((row, section) in sections) {
            openSection(row, section)
            back()
        }
        // After all six round trips, the hub still shows its lowest row.
        rule.onNodeWithText(text(R.string.memory_ai_diary)).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun trimmingTurnsAreStoredForTheConversationAndShownOnReopening() {
        rule.onNodeWithText(text(R.string.memory_enable)).performClick()
        openSection(R.string.memory_context_trimming, "context")
        rule.onNodeWithText(text(R.string.memory_max_context_turns)).performClick()
        enterNumber("8")
        assertEquals(8, MemoryConfig.getMaxContextTurns(rule.activity, conversationId))

        back()
        openSection(R.string.memory_context_trimming, "context")
        rule.onNodeWithText(text(R.string.memory_turns_summary, 8)).assertIsDisplayed()
    }

    @Test
    fun aZeroFlushIntervalIsStoredAsOneSecond() {
        // Navigating straight to the flush section appends /flush to the hub route, so the hub and
        // its enable switch are not touched.
        rule.runOnIdle { rule.activity.navController!!.navigate(memorySettingsRoute(conversationId) + "/flush") }
        rule.waitForIdle()
        rule.onNodeWithText(text(R.string.memory_flush_interval)).performClick()
        enterNumber("0")
        // An interval of 0 is stored as 1 second: zero is raised to the minimum rather than
        // refused.
        assertEquals(1L, MemoryConfig.getFlushCheckIntervalSeconds(rule.activity, conversationId))

        back()
        rule.runOnIdle { rule.activity.navController!!.navigate(memorySettingsRoute(conversationId) + "/flush") }
        rule.waitForIdle()
        // On reopening, the section shows the stored 1, not the 0 that was typed.
        rule.onNodeWithText(text(R.string.memory_seconds_value, 1)).assertIsDisplayed()
    }

    @Test
    fun embeddingConfigChosenInTheSearchSectionIsStoredForTheConversation() {
        // The embedding config is saved before navigating, and vector search is switched on for
        // this conversation beforehand.
        DataStore.saveEmbeddingConfig(
            rule.activity,
            EmbeddingConfig(id = "emb-1", name = "嵌入一号", baseUrl = "http://127.0.0.1:9", apiKey = "k", modelName = "embed-small")
        )
        MemoryConfig.setVectorSearchEnabled(rule.activity, conversationId, true)
        rule.runOnIdle { rule.activity.navController!!.navigate(memorySettingsRoute(conversationId) + "/search") }
        rule.waitForIdle()

        rule.onNodeWithText(text(R.string.memory_embedding_model)).performClick()
        rule.onNodeWithText("嵌入一号").performClick()
        rule.waitForIdle()
        assertEquals("emb-1", MemoryConfig.getEmbeddingConfigId(rule.activity, conversationId))
        // The new model is available, so a rebuild is offered; it is declined here.
        rule.onNodeWithText(text(R.string.dialog_rebuild_title)).assertIsDisplayed()
        // Declining the rebuild closes the dialog. The chosen id is still checked after reopening
        // below.
        rule.onNodeWithText(text(R.string.memory_cancel)).performClick()

        back()
        rule.runOnIdle { rule.activity.navController!!.navigate(memorySettingsRoute(conversationId) + "/search") }
        rule.waitForIdle()
        // The selected summary is formatted with the config's name and model name.
        rule.onNodeWithText(text(R.string.memory_embedding_selected, "嵌入一号", "embed-small")).assertIsDisplayed()
    }
}
