package com.renveren.solme.ui.circle

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.renveren.solme.MainActivity
import com.renveren.solme.data.circle.CircleScheduler
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.circle.CircleDb
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.CircleInteractionType
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.data.user.UserProfileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.llm.LlmStandIn

/**
 * The fixed screen size keeps the feed layout, and so the bounds compared in
 * postedMomentShowsAtTheTopOfTheFeed, the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class CircleTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The app's WorkManager and CircleDb, bound to this test's application (the process-wide ones
        // keep an earlier test's).
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        // Reset before the seeding below, so no moments or interactions from an earlier test
        // appear in the feed.
        resetCircleDb()
        FirstRunFlag.setOnboardingDone(app)
        // This nickname is the name user comments carry, which the reply thread label 小满 回复 小满
        // depends on.
        UserProfileManager.setNickname(app, "小满")
        DataStore.invalidateConversationsCache()
        DataStore.saveTA(app, TA(id = "ta1", name = "小雪"))
        // apiConfigId cfg is only backed by a saved ApiConfig in the worker test, which saves one
        // under that id.
        DataStore.saveConversation(app, Conversation(id = "c1", title = "小雪", apiConfigId = "cfg", taId = "ta1"))
    }

    @After
    fun tearDown() {
        WorkManagerImpl.setDelegate(null)
        resetCircleDb()
        DataStore.invalidateConversationsCache()
    }

    /** CircleDb is a process-wide singleton; each test starts from a fresh file. */
    private fun resetCircleDb() {
        val field = CircleDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as CircleDb?)?.close()
        field.set(null, null)
    }

    /**
     * Builds a moment authored by ta1 in c1; createdAt defaults to now, so passing an earlier
     * time, e.g. now minus 86_400_000 ms (one day), places it below newer moments.
     */
    private fun taMoment(id: String, content: String, createdAt: Long = System.currentTimeMillis()) = Moment(
        id = id, authorId = "ta1", authorType = AuthorType.TA, authorName = "小雪",
        content = content, createdAt = createdAt, conversationId = "c1", taId = "ta1"
    )

    /** Waits for a node the screens show after their loads (which run off the main thread). */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Launches the app past the splash and opens the circle from the account page. */
    private fun openCircle(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            // The clock is advanced 300 ms past the splash before the 我 tab and then the 圈子 entry
            // are tapped.
            rule.mainClock.advanceTimeBy(300)
            rule.onNodeWithText("我").performClick()
            rule.onNodeWithText("圈子").performClick()
            rule.waitForIdle()
        }

    @Test
    fun postedMomentShowsAtTheTopOfTheFeed() {
        // The seeded moment is one day old, so the moment posted now must sort above it.
        CircleStore.saveMoment(app, taMoment("old", "昨天的晚霞", System.currentTimeMillis() - 86_400_000L))
        openCircle().use {
            rule.onNodeWithContentDescription("发动态").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("今天去看海了")
            rule.onNodeWithText("发表").performClick()
            waitFor(hasText("今天去看海了"))

            // Comparing top bounds checks the order on screen, while the store check requires the
            // newest sorted moment to be the user's.
            val newTop = rule.onNodeWithText("今天去看海了").fetchSemanticsNode().boundsInRoot.top
            val oldTop = rule.onNodeWithText("昨天的晚霞").fetchSemanticsNode().boundsInRoot.top
            assertTrue(newTop < oldTop)
            assertEquals(AuthorType.USER, CircleStore.getAllMomentsSorted(app).first().authorType)
        }
    }

    @Test
    fun emptyMomentCannotBePublished() {
        openCircle().use {
            rule.onNodeWithContentDescription("发动态").performClick()
            // Publish stays disabled with no text and with whitespace only, and nothing reaches
            // the store.
            rule.onNodeWithText("发表").assertIsNotEnabled()
            rule.onNode(hasSetTextAction()).performTextInput("   ")
            rule.onNodeWithText("发表").assertIsNotEnabled()
            assertTrue(CircleStore.getAllMoments(app).isEmpty())
        }
    }

    @Test
    fun likeCountsOneAndASecondTapTakesItBack() {
        CircleStore.saveMoment(app, taMoment("m1", "今天的晚霞好美"))
        openCircle().use {
            waitFor(hasContentDescription("点赞"))
            rule.onNodeWithContentDescription("点赞").performClick()
            // The button's description switches to 取消点赞 once the like is stored; the like's
            // authorId is the fixed id user.
            rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("取消点赞").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(listOf("user"), CircleStore.getMomentById(app, "m1")!!.likes.map { it.authorId })
            rule.onNodeWithContentDescription("取消点赞").performClick()
            // A second tap must remove the like entirely, leaving the list empty rather than
            // holding an unlike entry.
            rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("点赞").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(CircleStore.getMomentById(app, "m1")!!.likes.isEmpty())
        }
    }

    @Test
    fun commentAndReplyShowAsAThreadInTheDetail() {
        CircleStore.saveMoment(app, taMoment("m1", "今天的晚霞好美"))
        openCircle().use {
            // Commented from the feed, replied to in the detail.
            waitFor(hasContentDescription("评论"))
            rule.onNodeWithContentDescription("评论").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("在哪拍的")
            rule.onNodeWithContentDescription("发送").performClick()
            // Waits on the store rather than the UI, so the detail opened next already holds the
            // comment.
            rule.waitUntil(5_000) { CircleStore.getMomentById(app, "m1")!!.comments.size == 1 }
            rule.onNodeWithText("今天的晚霞好美").performClick()
            // The matcher ignores any text field holding the same text, so only the rendered
            // comment is picked.
            val comment = hasText("在哪拍的") and !hasSetTextAction()
            waitFor(comment)
            // Clicking the comment makes it the reply target, so the next send is stored as its
            // child.
            rule.onNode(comment).performClick()
            rule.onNode(hasSetTextAction()).performTextInput("我也想去")
            rule.onNodeWithContentDescription("发送").performClick()
            waitFor(hasText("我也想去") and !hasSetTextAction())

            // Destructuring needs at least two comments; the second must point to the first
            // through parentCommentId.
            val (first, reply) = CircleStore.getMomentById(app, "m1")!!.comments
            assertEquals(first.id, reply.parentCommentId)
            // Both comments are the user's, which is why the label names 小满 on both sides.
            rule.onNodeWithText("小满 回复 小满").assertExists()
        }
    }

    @Test
    fun mentionedTaRepliesThroughTheWorkerAndTheHistoryMarksItRead() {
        LlmStandIn().start().use { standIn ->
            DataStore.saveApiConfig(app, ApiConfig(
                id = "cfg", name = "stand-in", baseUrl = standIn.baseUrl, apiKey = standIn.apiKey,
                apiType = ApiType.OPENAI_COMPATIBLE, modelName = "stand-in-chat"
            ))
            CircleStore.saveMoment(app, taMoment("m1", "今天的晚霞好美"))
            openCircle().use {
                waitFor(hasText("今天的晚霞好美"))
                rule.onNodeWithText("今天的晚霞好美").performClick()
                waitFor(hasSetTextAction())
                // Sent from the detail, so the TA's reply appears there without any further
                // navigation.
                rule.onNode(hasSetTextAction()).performTextInput("@小雪 在哪拍的")
                rule.onNodeWithContentDescription("发送").performClick()

                // The worker (one-off, from the @) has 小雪 reply; the broadcast reloads the detail.
                rule.waitUntil(20_000) {
                    // The reply text contains You said:, so its appearance means the TA's reply
                    // was generated and the detail reloaded; up to 20 s is allowed for the work.
                    rule.onAllNodesWithText("You said:", substring = true).fetchSemanticsNodes().isNotEmpty()
                }
                val reply = CircleStore.getMomentById(app, "m1")!!.comments.last()
                assertEquals(AuthorType.TA, reply.authorType)
                // single() also fails unless exactly one interaction is unread, and that one must
                // be a REPLY.
                assertEquals(CircleInteractionType.REPLY, CircleStore.getUnreadInteractions(app).single().type)

                rule.onNodeWithContentDescription("返回").performClick()
                // The feed shows the unread count as an entry that opens the interaction history,
                // which lists the reply.
                rule.onNodeWithText("1 条新互动").performClick()
                rule.onNodeWithText("回复了你的评论").assertExists()
                rule.onNodeWithText("全部已读").assertIsEnabled().performClick()
                // The store is checked first, then the button must turn disabled because nothing
                // is left unread.
                rule.waitUntil(5_000) { CircleStore.getUnreadInteractions(app).isEmpty() }
                rule.onNodeWithText("全部已读").assertIsNotEnabled()
            }
        }
    }

    @Test
    fun momentHiddenFromTheTaProfileFeedCanBeUnhidden() {
        CircleStore.saveMoment(app, taMoment("m1", "今天的晚霞好美"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.mainClock.advanceTimeBy(300)
            // friend_home/c1 opens the TA profile, whose 圈子 row leads to that TA's feed.
            scenario.onActivity { it.navController!!.navigate("friend_home/c1") }
            rule.onNodeWithText("圈子").performScrollTo().performClick()
            waitFor(hasText("今天的晚霞好美"))
            // Let the feed's opening loads finish, so none lands after the hide's reload.
            Thread.sleep(500)
            rule.waitForIdle()
            // A long press hides the moment; the stored hidden flag is polled before the feed is
            // checked.
            rule.onNodeWithText("今天的晚霞好美").performTouchInput { longClick() }
            rule.waitUntil(5_000) { CircleStore.getMomentById(app, "m1")!!.hidden }
            // The feed reloads after the hide.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("今天的晚霞好美").fetchSemanticsNodes().isEmpty() }

            // Unhiding from the hidden list must clear the flag, and confirming returns to the
            // feed, where the moment shows again.
            rule.onNodeWithContentDescription("更多").performClick()
            rule.onNodeWithText("已隐藏的动态").performClick()
            rule.onNodeWithText("取消隐藏").performClick()
            rule.waitUntil(5_000) { !CircleStore.getMomentById(app, "m1")!!.hidden }
            rule.onNodeWithText("确定").performClick()
            waitFor(hasText("今天的晚霞好美"))
        }
    }

    @Test
    fun circleSwitchOnTheTaProfileFeedTurnsTheTasActivityOn() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.mainClock.advanceTimeBy(300)
            scenario.onActivity { it.navController!!.navigate("circle/c1") }
            rule.onNodeWithContentDescription("更多").performClick()
            // One tap on this menu entry must both enable circle activity for c1 and schedule its
            // work.
            rule.onNodeWithText("TA 的圈子互动").performClick()

            assertTrue(CircleScheduler.isEnabled(app, "c1"))
            // get() blocks on the returned future; exactly one unique work named solme_circle_work
            // must exist after enabling.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("solme_circle_work").get()
            assertEquals(1, work.size)
        }
    }
}
