/*
 * Drives the per-conversation circle settings screen of MainActivity through Compose under
 * Robolectric and checks that each edit lands in CircleScheduler or CirclePrompts storage. It also
 * checks that the reset action restores every edited value to its default. setUp installs a fresh
 * WorkManager delegate, drops the CircleDb singleton, marks onboarding done and seeds TA ta1 with
 * its conversation c1; tearDown removes the delegate and the database again. The single test
 * reaches the screen by route and reads storage right after each UI action, so the stored value
 * and the label on screen are checked together.
 */
package com.renveren.solme.ui.circle

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.renveren.solme.MainActivity
import com.renveren.solme.R
import com.renveren.solme.data.circle.CirclePrompts
import com.renveren.solme.data.circle.CircleScheduler
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.circle.CircleDb
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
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

@RunWith(RobolectricTestRunner::class)
class CircleSettingsTest {

    /**
     * An empty compose rule attaches to whatever activity ActivityScenario launches, so the test
     * chooses when to launch and can navigate before interacting.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so every access reads the Application of the test that is running now.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Installed before anything schedules work, so work enqueued from the settings screen goes
        // to a WorkManager built on this test's application.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        // Done before seeding, so no circle rows or settings left by an earlier test are read.
        resetCircleDb()
        // Set before the activity launches, so the flag is already stored when MainActivity
        // starts.
        FirstRunFlag.setOnboardingDone(app)
        // Cleared before c1 is saved, so lookups read the conversation saved next rather than a
        // list cached by an earlier test.
        DataStore.invalidateConversationsCache()
        DataStore.saveTA(app, TA(id = "ta1", name = "小雪"))
        // c1 belongs to ta1 and is the conversation id that every settings read and write below
        // uses.
        DataStore.saveConversation(app, Conversation(id = "c1", title = "小雪", apiConfigId = "cfg", taId = "ta1"))
    }

    @After
    fun tearDown() {
        // Removing the delegate keeps this test's WorkManager from being used by the next test.
        WorkManagerImpl.setDelegate(null)
        resetCircleDb()
        DataStore.invalidateConversationsCache()
    }

    /** CircleDb is a process-wide singleton; each test starts from a fresh file. */
    private fun resetCircleDb() {
        // Reflection is needed because the field is private; the open database is closed before
        // the field is nulled, so the next access builds a new instance.
        val field = CircleDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as CircleDb?)?.close()
        field.set(null, null)
    }

    @Test
    fun settingsFromTheTaFeedAreStoredAndResetToTheDefaults() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.mainClock.advanceTimeBy(300)
            // onActivity runs on the main thread, where navigation has to happen; the clock was
            // first advanced 300 ms past the launch.
            scenario.onActivity { it.navController!!.navigate("circle/c1") }
            rule.onNodeWithContentDescription("更多").performClick()
            rule.onNodeWithText("圈子设置").performClick()

            // A number through its dialog, a switch, and a template.
            rule.onNodeWithText("每日动态上限").performScrollTo().performClick()
            // onNode demands exactly one match, so the dialog's single text field is found by its
            // set-text action and its whole content replaced.
            rule.onNode(hasSetTextAction()).performTextReplacement("5")
            rule.onNodeWithText("保存").performClick()
            // Read from storage straight after the click, with no wait, and then the row's summary
            // must show the new number 5.
            assertEquals(5, CircleScheduler.getDailyMomentLimit(app, "c1"))
            rule.onNodeWithText("每天最多发 5 条动态").assertExists()

            rule.onNodeWithText("点赞").performScrollTo().performClick()
            // One click on the 点赞 row turns liking off; the reset below must turn it back on.
            assertFalse(CircleScheduler.isAllowLike(app, "c1"))

            rule.onNodeWithText("评论提示").performScrollTo().performClick()
            // The {user_name} and {content} placeholders are typed literally, and the stored
            // template must equal the typed text character for character.
            rule.onNode(hasSetTextAction()).performTextReplacement("{user_name} 发了：{content}，随口评一句")
            rule.onNodeWithText("保存").performClick()
            assertEquals("{user_name} 发了：{content}，随口评一句", CirclePrompts.getTemplate3(app, "c1"))

            rule.onNodeWithText("把以上设置和模板恢复为默认值").performScrollTo().performClick()
            // The reset is awaited through its confirmation text, for up to 30 s, before any
            // stored value is read.
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("圈子设置已恢复默认")).fetchSemanticsNodes().isNotEmpty() }
            // After the reset the limit equals DEFAULT_DAILY_LIMIT, the like switch is on again
            // and the template equals the string resource circle_template_3.
            assertEquals(CircleScheduler.DEFAULT_DAILY_LIMIT, CircleScheduler.getDailyMomentLimit(app, "c1"))
            assertTrue(CircleScheduler.isAllowLike(app, "c1"))
            assertEquals(app.getString(R.string.circle_template_3), CirclePrompts.getTemplate3(app, "c1"))
            // The summary ties the default limit to 3 on screen; it is scrolled to, because the
            // reset button sits further down the list.
            rule.onNodeWithText("每天最多发 3 条动态").performScrollTo().assertExists()
        }
    }
}
