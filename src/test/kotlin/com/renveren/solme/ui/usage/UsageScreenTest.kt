/*
 * Robolectric tests of the token usage statistics. Rows are inserted into the SolmeDatabase of a
 * TA's workspace folder. Then either the statistics screen is opened from the 我 tab and its
 * per-model and overall totals are read for two time ranges, or UsageLoader.load is called
 * directly to check where the seven-day range starts and that a workspace without a database is
 * left alone.
 */
package com.renveren.solme.ui.usage

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.SolmeDatabase
import com.renveren.solme.data.local.memory.entity.TokenUsageEntity
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.data.workspace.WorkspaceManager
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Tall enough that the model cards below the chart are composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class UsageScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Milliseconds in one day, 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Before
    fun pastOnboarding() {
        FirstRunFlag.setOnboardingDone(app)
    }

    /**
     * Saves a TA and returns its workspace folder without opening a database, so a folder with no
     * recorded usage has no database file.
     */
    private fun workspace(folder: String): File {
        DataStore.saveTA(app, TA(id = "ta_$folder", name = folder, workspaceFolder = folder))
        return WorkspaceManager.getTAFolder(app, folder)
    }

    /**
     * runBlocking makes the insert finish before the test goes on. totalTokens is stored as input
     * plus output.
     */
    private fun record(ws: File, model: String, input: Int, output: Int, at: Long) = runBlocking {
        SolmeDatabase.get(app, ws).tokenUsageDao().insert(
            TokenUsageEntity(
                conversationId = "conv_usage", model = model, inputTokens = input,
                outputTokens = output, totalTokens = input + output, createdAt = at
            )
        )
    }

    @Test
    fun twoModelsOnTwoDaysShowTheirTotalsAndTodayCountsOnlyToday() {
        val ws = workspace("Lin")
        val now = System.currentTimeMillis()
        record(ws, "gpt-4o", 60, 40, now)
        record(ws, "gpt-4o", 30, 20, now - 2 * day)
        record(ws, "claude-sonnet", 200, 50, now - 2 * day)

        ActivityScenario.launch(MainActivity::class.java).use {
            // The account page's entry opens the statistics.
            rule.mainClock.advanceTimeBy(300)
            rule.onNodeWithText("我").performClick()
            rule.onNodeWithText("Token 统计").performClick()
            // The claude-sonnet row is two days old, so its appearing shows that the default range
            // includes it.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("claude-sonnet").fetchSemanticsNodes().isNotEmpty() }

            rule.onNodeWithText("gpt-4o").assertExists()
            // Per model and overall: gpt-4o gives 60+40 plus 30+20, which is 150. claude-sonnet
            // gives 200+50, which is 250. Together they make 400.
            rule.onNodeWithText("150").assertExists()
            rule.onNodeWithText("250").assertExists()
            rule.onNodeWithText("400").assertExists()

            rule.onNodeWithText("今天").performClick()
            // Under 今天 only today's gpt-4o row remains, at 60+40=100.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("claude-sonnet").fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("gpt-4o").assertExists()
            // The summary and the one model card both read 100.
            assertEquals(2, rule.onAllNodesWithText("100").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun sevenDaysStartAtMidnightSixDaysAgoAndWorkspacesWithoutADatabaseAreSkipped() {
        val ws = workspace("Lin")
        val empty = workspace("Mo")
        // Local midnight at the start of the day six days back, the first instant the seven-day
        // range must include.
        val sixDaysAgo = LocalDate.now().minusDays(6).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        record(ws, "gpt-4o", 10, 0, sixDaysAgo)
        // One millisecond earlier, so its 1000 tokens must be left out. A total of 10 then shows
        // the range starts exactly at midnight.
        record(ws, "gpt-4o", 1000, 0, sixDaysAgo - 1)

        val state = runBlocking { UsageLoader.load(app, TimeRange.SEVEN_DAYS, 0L, 0L) }
        assertEquals(10, state.totalTokens)
        assertEquals(listOf(10), state.modelUsages.map { it.totalTokens })
        // Loading must not create a database in the Mo workspace, which never had one.
        assertFalse(File(empty, "sessions.db").exists())
    }
}
