/*
 * These tests check the star map screen of a TA, which builds stars from daily memory and dream
 * files in the TA's workspace. createTa saves a TA and its conversation and returns the workspace
 * folder; the tests write memory files into it before launch. openStarMap launches MainActivity,
 * opens the TA profile by route and taps the star map entry. starMapData reads the screen's
 * StarMapViewModel from the current back-stack entry, so the tests can compare the data with what
 * is drawn. The first test taps a star by scanning the canvas with a separate StarMapRenderer's
 * hitTest to find a point inside one star.
 */
package com.renveren.solme.ui.starmap

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.data.workspace.WorkspaceManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StarMapScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun pastOnboarding() {
        FirstRunFlag.setOnboardingDone(app)
    }

    /** A TA with its conversation and workspace folder. */
    private fun createTa(folder: String, convId: String): File {
        // The TA id is built from the conversation id, so each conversation links to its own TA.
        DataStore.saveTA(app, TA(id = "ta_$convId", name = folder, workspaceFolder = folder))
        DataStore.saveConversation(app, Conversation(id = convId, title = folder, taId = "ta_$convId"))
        // The memory files written later need memory and memory/dreams to exist inside this
        // folder, or writeText fails.
        return WorkspaceManager.getTAFolder(app, folder)
    }

    /** Opens the TA profile of [convId] and its star map entry. */
    private fun openStarMap(convId: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario ->
            rule.waitUntil(5_000) { activity(scenario).navController?.currentDestination != null }
            // The profile page is opened by route with the conversation id.
            scenario.onActivity { it.navController!!.navigate("friend_home/$convId") }
            rule.onNodeWithText("星图").performScrollTo().performClick()
        }

    /**
     * onActivity runs its block at once on the main thread, so the activity is set before it is
     * returned.
     */
    private fun activity(scenario: ActivityScenario<MainActivity>): MainActivity {
        var a: MainActivity? = null
        scenario.onActivity { a = it }
        return a!!
    }

    private fun starMapData(scenario: ActivityScenario<MainActivity>): StarMapData {
        val entry = activity(scenario).navController!!.currentBackStackEntry!!
        // The ViewModel is keyed to the back-stack entry, so this returns the instance the screen
        // uses, not a new one.
        return ViewModelProvider(entry)[StarMapViewModel::class.java].starMapData.value
    }

    @Test
    fun threeDaysAndADreamShowFourStarsAndATappedStarOpensItsText() {
        val ws = createTa("Lin", "conv_star")
        File(ws, "memory/2025-03-01.md").writeText("去了海边")
        File(ws, "memory/2025-03-02.md").writeText("一起看了电影")
        File(ws, "memory/2025-03-03.md").writeText("下雨天在家")
        File(ws, "memory/dreams/2025-03-05.md").writeText("梦见飞过一片星海")

        openStarMap("conv_star").use { scenario ->
            rule.waitUntil(10_000) { rule.onAllNodesWithText("2025-03-05").fetchSemanticsNodes().isNotEmpty() }

            val data = starMapData(scenario)
            // Three daily files and one dream on a day with no daily file make four stars.
            assertEquals(4, data.stars.size)
            // The dream date has no daily file, so exactly one star lacks a daily memory, and that
            // star has the dream.
            assertEquals(listOf(true), data.stars.filter { !it.hasDaily }.map { it.hasDream })
            // Day indices count from the first day, so the panel groups each star under its own date.
            listOf("2025-03-01", "2025-03-02", "2025-03-03").forEach { rule.onNodeWithText(it).assertExists() }

            // The dream's date group lists it as a dream; a daily date lists a daily memory.
            rule.onNodeWithText("2025-03-05").performClick()
            rule.onNodeWithText("梦境").assertExists()
            rule.onNodeWithText("2025-03-02").performClick()
            rule.onNodeWithText("日常记忆").assertExists()
            // The second tap on the same date closes its group again, so the panel takes less of
            // the canvas during the scan below.
            rule.onNodeWithText("2025-03-02").performClick()

            // Tap a daily star where the renderer draws it, away from the top bar and the panel.
            val canvas = rule.onNodeWithTag("starmap_canvas").fetchSemanticsNode()
            // The panel's bounds are widened by 8 px, so points near its edge are not counted as
            // star hits.
            val panel = rule.onNode(hasScrollAction()).fetchSemanticsNode().boundsInRoot.inflate(8f)
            val density = canvas.layoutInfo.density.density
            // This renderer draws nothing; given the screen's density, its hitTest tells which
            // star lies under a point, for the same data and canvas size.
            val probe = StarMapRenderer().apply { this.density = density }
            val w = canvas.size.width.toFloat()
            val h = canvas.size.height.toFloat()
            val spots = data.stars.indices.filter { data.stars[it].hasDaily }.associateWith { i ->
                val hits = mutableListOf<Offset>()
                // The scan starts 56 dp down to keep clear of the top bar, and steps 2 px both
                // ways.
                var y = 56f * density
                while (y < h) {
                    var x = 0f
                    while (x < w) {
                        val p = Offset(x, y)
                        // A point counts for star i only if it lies outside the panel and hitTest
                        // returns i there.
                        if (!panel.contains(p) && probe.hitTest(x, y, data, w, h) == i) hits += p
                        x += 2f
                    }
                    y += 2f
                }
                hits
            }
            // The daily star with the most free points is picked, so the tap has the most room to
            // land.
            val (index, hits) = spots.entries.maxBy { it.value.size }
            val centre = Offset(hits.map { it.x }.average().toFloat(), hits.map { it.y }.average().toFloat())
            // The hit point nearest the average of all hits is used, so the tap lands inside the
            // star's area even when that area is not convex.
            val at = hits.minBy { (it - centre).getDistance() }
            rule.onNodeWithTag("starmap_canvas").performTouchInput { click(at) }
            // Tapping the star shows that star's memory text.
            rule.onNodeWithText(data.stars[index].content).assertExists()
        }
    }

    @Test
    fun noMemoryFilesShowTheEmptyState() {
        // The workspace has no memory files, so there is nothing to make stars from.
        createTa("Mo", "conv_empty")

        openStarMap("conv_empty").use { scenario ->
            rule.waitUntil(10_000) {
                rule.onAllNodesWithText("点亮的每颗星星，都是一段记忆").fetchSemanticsNodes().isNotEmpty()
            }
            // The empty-state text and an empty star list have to agree.
            assertTrue(starMapData(scenario).stars.isEmpty())
        }
    }
}
