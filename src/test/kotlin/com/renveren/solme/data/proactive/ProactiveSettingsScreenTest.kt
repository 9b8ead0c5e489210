/*
 * Drives the proactive settings screen inside MainActivity with Compose test rules under
 * Robolectric. setUp marks onboarding done and saves a TA and a conversation. openSettings
 * launches the activity, waits until its navController has a destination, then navigates to the
 * proactive_settings route for that conversation. The tests edit the template field or press the
 * test-notification button, then check DataStore or the shadow NotificationManager.
 */
package com.renveren.solme.data.proactive

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.user.FirstRunFlag
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProactiveSettingsScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val convId = "conv-xue"

    @Before
    fun setUp() {
        FirstRunFlag.setOnboardingDone(context)
        DataStore.saveTA(context, TA(id = "ta-xue", name = "小雪", workspaceFolder = "小雪"))
        DataStore.saveConversation(context, Conversation(id = convId, title = "小雪", taId = "ta-xue"))
    }

    private fun openSettings(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario ->
            var ready = false
            rule.waitUntil(30_000) {
                // navController is read on the main thread through onActivity, and the local flag
                // carries the answer out to the waitUntil condition, which is polled for up to 30
                // seconds.
                scenario.onActivity { ready = it.navController?.currentDestination != null }
                ready
            }
            // The conversation id is placed directly into the route as its argument.
            scenario.onActivity { it.navController!!.navigate("proactive_settings/$convId") }
            rule.waitForIdle()
        }

    @Test
    fun changedTemplateIsSaved() {
        openSettings().use {
            // The field is found by being editable and showing the template label;
            // performTextReplacement replaces its whole content, and the {time} and {behavior}
            // placeholders are entered literally.
            rule.onNode(hasSetTextAction() and hasText("主动消息模板")).performScrollTo().performTextReplacement("（{time}，想你了）\n{behavior}")
            rule.onNodeWithText("保存模板").performScrollTo().performClick()
            rule.waitForIdle()

            // The template is saved exactly as typed, placeholders and newline included.
            assertEquals("（{time}，想你了）\n{behavior}", DataStore.getProactiveConfig(context, convId).promptTemplate)
        }
    }

    @Test
    fun testNotificationButtonPostsOne() {
        openSettings().use {
            rule.onNodeWithText("测试通知").performScrollTo().performClick()
            rule.waitForIdle()

            val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            // Exactly one notification is posted, and it is on the proactive_messages channel.
            assertEquals(listOf("proactive_messages"), posted.map { it.channelId })
            // The title is the TA's name, read from the standard android.title extra.
            assertEquals("小雪", posted.single().extras.getString("android.title"))
        }
    }
}
