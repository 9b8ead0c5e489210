/*
 * Robolectric tests that start MainActivity and read its navController and Compose nodes. The
 * empty compose rule attaches to whatever activity each test launches. Every test marks onboarding
 * done before launch, then polls with waitUntil for up to 30 s until the splash gives way to a
 * route. The tests cover the start tab, the Messages badge count, and a notification's
 * conversationId extra opening the chat on cold and warm start.
 */
package com.renveren.solme

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.ui.components.BottomNavItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun splashGivesWayToTheFirstTab() {
        FirstRunFlag.setOnboardingDone(ApplicationProvider.getApplicationContext())
        // ActivityScenario closes the activity when the use block ends.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var route: String? = null
            rule.waitUntil(30_000) {
                // onActivity runs on the main thread; route stays null while the splash shows.
                scenario.onActivity { route = it.navController?.currentDestination?.route }
                route != null
            }
            assertEquals(BottomNavItem.Messages.route, route)
        }
    }

    @Test
    fun theMessagesTabShowsTheUnreadCount() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        FirstRunFlag.setOnboardingDone(app)
        DataStore.saveConversation(app, Conversation(id = "c-unread", title = "小星", unreadCount = 2))
        // This conversation has 5 unread but dndAiReply set. If it were counted, the badge would
        // read 2 + 5 = 7, which the final assertion rules out.
        DataStore.saveConversation(app, Conversation(id = "c-dnd", title = "小月", unreadCount = 5, dndAiReply = true))
        ActivityScenario.launch(MainActivity::class.java).use {
            // Only the tab's badge shows the count; the muted conversation isn't counted.
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("2")).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(hasText("7")).assertCountEquals(0)
        }
    }

    @Test
    fun notificationExtraOpensTheChat() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        FirstRunFlag.setOnboardingDone(context)
        val intent = Intent(context, MainActivity::class.java).putExtra("conversationId", "conv-1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        fun chatArg(): String? {
            rule.waitUntil(30_000) { activity.navController?.currentDestination?.route == "chat/{conversationId}" }
            return activity.navController!!.currentBackStackEntry!!.arguments?.getString("conversationId")
        }
        // Cold start: the launching intent's extra, taken once the splash is gone.
        assertEquals("conv-1", chatArg())
        // After navigating, the activity removes the extra from its intent.
        assertNull(activity.intent.getStringExtra("conversationId"))

        // Warm start: a later notification tap reaches onNewIntent; the id is kept, then consumed.
        rule.runOnIdle { activity.navController!!.popBackStack() }
        controller.newIntent(Intent(context, MainActivity::class.java).putExtra("conversationId", "conv-2"))
        assertEquals("conv-2", chatArg())
        // The id held from onNewIntent is cleared once the chat opens.
        assertNull(activity.pendingNotificationConvId)
        // This controller was built by hand, so the test tears it down itself.
        controller.pause().stop().destroy()
    }
}
