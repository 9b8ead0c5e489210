/*
 * Drives the per-conversation chat appearance page, opened at route chat_backdrop/c1 in
 * MainActivity under Robolectric. Each test checks that a control writes its value to
 * ConversationBackdropStore, ChatSettingsManager or MemoryConfig. Most tests then open the chat
 * for c1 to see the effect there. Those tests first save a TA with workspace folder "小星" and
 * conversation c1, and seed messages through ConversationStore for that folder, where the chat
 * reads them. Waits allow thirty seconds, and navigation goes through the activity's navController
 * on the UI thread. Two helpers inspect what is drawn: one walks the view tree for a TextView, and
 * the other renders the window into a bitmap.
 */
package com.renveren.solme.ui.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.renveren.solme.MainActivity
import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.settings.ChatSettingsManager
import com.renveren.solme.ui.settings.openRoute
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatAppearanceSettingsTest {
    /**
     * The rule launches MainActivity for each test, and rule.activity is that instance.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun translucencyAndItalicBracketsTurnedOnAreStoredForTheConversation() {
        rule.openRoute("chat_backdrop/c1")

        // onLast picks the final node carrying this label, which is the one the test clicks when
        // several match.
        rule.onAllNodesWithText("半透明效果").onLast().performClick()
        // The click leads to a page that lists "消息气泡". Choosing it stores the MESSAGE translucency
        // type for c1.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("消息气泡").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("消息气泡").onLast().performClick()
        assertTrue(ConversationBackdropStore.isTranslucent(rule.activity, "c1", ConversationBackdropStore.TranslucentType.MESSAGE))

        // Popping the back stack returns to the appearance page, where the bracket style entry is
        // found.
        rule.runOnUiThread { rule.activity.navController!!.popBackStack() }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("括号文字样式").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("括号文字样式").onLast().performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("斜体").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("斜体").performClick()
        // Choosing "斜体" stores bracket style mode 1 for c1.
        assertEquals(1, ChatSettingsManager.getBracketStyleMode(rule.activity, "c1"))

        // Back on the appearance page, the subtitle names the style that is on.
        rule.runOnUiThread { rule.activity.navController!!.popBackStack() }
        // This wait passes once "斜体" shows on the appearance page again, this time as the entry's
        // subtitle.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("斜体").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBackdropChosenAndCroppedIsSavedForTheConversationAndTheChatDrawsIt() {
        // The TA and conversation are saved so the chat route for c1 has a conversation to open.
        DataStore.saveTA(rule.activity, TA(id = "ta-c1", name = "小星", workspaceFolder = "小星"))
        DataStore.saveConversation(rule.activity, Conversation(id = "c1", title = "小星", taId = "ta-c1"))
        val picked = File(rule.activity.cacheDir, "red.png")
        picked.outputStream().use {
            // The source is a solid red 90 by 160 PNG, already 9:16. Any frame confirmed on the
            // crop screen therefore stays red.
            Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }

        rule.openRoute("chat_backdrop/c1")
        rule.onNodeWithText("默认背景").performClick()
        rule.onNodeWithText("更换").performClick()
        rule.waitForIdle()
        // The Robolectric shadow holds the picker intent that was started for a result. Answering
        // it with the file's Uri plays the part of the user picking red.png.
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The result is delivered on the UI thread, where the activity expects its callbacks.
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }

        // The crop screen: confirm the frame as it opens.
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("确定").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("确定").performClick()
        // Back on the appearance page, which names the backdrop custom once it is saved.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("已使用自定义背景").fetchSemanticsNodes().isNotEmpty() }
        // The stored path is decoded. From a 90 by 160 source the ratio is 9/16 = 0.5625, and the
        // 0.02 tolerance allows a few pixels of rounding in the crop.
        val saved = BitmapFactory.decodeFile(ConversationBackdropStore.get(rule.activity, "c1"))
        assertEquals(9f / 16f, saved.width.toFloat() / saved.height, 0.02f)
        // The middle pixel is tested so that crop edges do not matter.
        assertTrue(isRed(saved.getPixel(saved.width / 2, saved.height / 2)))

        // The chat of that conversation draws it behind the (empty) message list.
        rule.runOnUiThread { rule.activity.navController!!.navigate("chat/c1") }
        // currentDestination reports the route pattern with its placeholder, not the filled-in
        // "chat/c1".
        rule.waitUntil(30_000) { rule.activity.navController?.currentDestination?.route == "chat/{conversationId}" }
        // The image is decoded off the main thread, so the screen is drawn until it shows.
        rule.waitUntil(30_000) { isRed(screenCenter()) }
    }

    @Test
    fun typingIndicatorAndThinkingDurationSetOnThePageAreStoredAndTheChatDropsTheDuration() {
        DataStore.saveTA(rule.activity, TA(id = "ta-c1", name = "小星", workspaceFolder = "小星"))
        DataStore.saveConversation(rule.activity, Conversation(id = "c1", title = "小星", taId = "ta-c1"))
        // runBlocking waits for the suspending appendMessage, so the reply is stored before the
        // page opens.
        runBlocking {
            ConversationStore.forWorkspace(rule.activity, WorkspaceManager.getTAFolder(rule.activity, "小星"))
                .appendMessage("c1", MessageRole.ASSISTANT, "晚上好", thinkingContent = "想想怎么打招呼", thinkingDurationMs = 3200)
        }
        rule.openRoute("chat_backdrop/c1")

        rule.onNodeWithText("输入提示文字").performScrollTo().performClick()
        // The dialog's field is the node with a set-text action. Replacement clears whatever text
        // it held before.
        rule.onNode(hasSetTextAction()).performTextReplacement("小星在打字…")
        rule.onNodeWithText("保存").performClick()
        assertEquals("小星在打字…", ChatSettingsManager.getTypingIndicatorText(rule.activity, "c1"))

        rule.onNodeWithText("显示正在输入").performScrollTo().performClick()
        // isTypingIndicatorEnabled takes no conversation id, so this switch is read back as an
        // app-wide setting, unlike the per-conversation text above.
        assertFalse(ChatSettingsManager.isTypingIndicatorEnabled(rule.activity))

        rule.onNodeWithText("显示思考时长").performScrollTo().performClick()
        // One click leaves the duration off for c1, so it started on.
        assertFalse(ChatSettingsManager.isShowThinkingDuration(rule.activity, "c1"))

        // The chat's thinking card is then titled without its duration.
        rule.runOnUiThread { rule.activity.navController!!.navigate("chat/c1") }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("思考过程", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Zero nodes contain "秒", so the 3200 ms duration appears nowhere, although the card
        // itself was found just above.
        rule.onAllNodesWithText("秒", substring = true).assertCountEquals(0)
    }

    @Test
    fun theTokenLineTurnedOnOnThePageIsStoredAndTheChatShowsItUnderAReply() {
        DataStore.saveTA(rule.activity, TA(id = "ta-c1", name = "小星", workspaceFolder = "小星"))
        DataStore.saveConversation(rule.activity, Conversation(id = "c1", title = "小星", taId = "ta-c1"))
        runBlocking {
            ConversationStore.forWorkspace(rule.activity, WorkspaceManager.getTAFolder(rule.activity, "小星"))
                .appendMessage("c1", MessageRole.ASSISTANT, "晚上好", inputTokens = 12, outputTokens = 34)
        }
        rule.openRoute("chat_backdrop/c1")

        rule.onNodeWithText("显示 Token 用量").performScrollTo().performClick()
        // One click turns the token line on for c1, so it started off.
        assertTrue(ChatSettingsManager.isShowTokens(rule.activity, "c1"))

        rule.runOnUiThread { rule.activity.navController!!.navigate("chat/c1") }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("输入 12 · 输出 34").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun avatarAndFontSizesSlidOnThePageAreStoredAndTheChatDrawsItsTextAtThatSize() {
        DataStore.saveTA(rule.activity, TA(id = "ta-c1", name = "小星", workspaceFolder = "小星"))
        DataStore.saveConversation(rule.activity, Conversation(id = "c1", title = "小星", taId = "ta-c1"))
        runBlocking {
            ConversationStore.forWorkspace(rule.activity, WorkspaceManager.getTAFolder(rule.activity, "小星"))
                .appendMessage("c1", MessageRole.ASSISTANT, "晚上好")
        }
        rule.openRoute("chat_backdrop/c1")

        // The page's two sliders: the avatar size, then the font size.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        // SetProgress sets the value directly, without dragging. The values 60 and 22 are read
        // back as whole numbers.
        sliders[0].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        sliders[1].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(22f) }
        // getChatAvatarSize and getGlobalFontSize take no conversation id, so both are read as
        // app-wide values.
        assertEquals(60, ChatSettingsManager.getChatAvatarSize(rule.activity))
        assertEquals(22, ChatSettingsManager.getGlobalFontSize(rule.activity))

        rule.runOnUiThread { rule.activity.navController!!.navigate("chat/c1") }
        rule.waitUntil(30_000) { messageView("晚上好") != null }
        // This converts 22 sp to pixels with the activity's display metrics. At density 1 and font
        // scale 1 it is 22 px, and the 0.5 px tolerance absorbs rounding.
        val expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22f, rule.activity.resources.displayMetrics)
        assertEquals(expected, messageView("晚上好")!!.textSize, 0.5f)
    }

    @Test
    fun timeSegmentAndToolRowsSetOnThePageAreStoredAndTheChatHidesTheToolBubble() {
        DataStore.saveTA(rule.activity, TA(id = "ta-c1", name = "小星", workspaceFolder = "小星"))
        DataStore.saveConversation(rule.activity, Conversation(id = "c1", title = "小星", taId = "ta-c1"))
        // appendMessage returns the new message id, kept here so the tool call can be tied to that
        // message.
        val asked = runBlocking {
            ConversationStore.forWorkspace(rule.activity, WorkspaceManager.getTAFolder(rule.activity, "小星"))
                .appendMessage("c1", MessageRole.USER, "明天会下雨吗")
        }
        // The tool call record holds the name web_search, arguments "{}", result "晴" and SUCCESS.
        // It is linked to the user message through that message's id as a string.
        ToolCallHistoryStore.append("c1", ToolCallInfo("web_search", "{}", "晴", ToolCallStatus.SUCCESS, asked.toString()))
        rule.openRoute("chat_backdrop/c1")

        // A node carrying both texts selects the time-awareness row whose current value is "关闭".
        // Clicking it opens the mode choices.
        rule.onNode(hasText("时间感知") and hasText("关闭")).performScrollTo().performClick()
        rule.onNodeWithText("每条消息附带时间").performClick()
        // Choosing "每条消息附带时间" stores time awareness mode 2 for c1.
        assertEquals(2, MemoryConfig.getTimeAwarenessMode(rule.activity, "c1"))

        rule.onNodeWithText("长回复自动分段").performScrollTo().performClick()
        // One click turns segment fallback on, so it started off.
        assertTrue(MemoryConfig.isSegmentFallbackEnabled(rule.activity, "c1"))

        rule.onNodeWithText("显示工具调用状态").performScrollTo().performClick()
        // One click turns the tool call status off, so it started on.
        assertFalse(MemoryConfig.isShowToolCallStatus(rule.activity, "c1"))

        // The chat then shows the message without the status bubble of its search.
        rule.runOnUiThread { rule.activity.navController!!.navigate("chat/c1") }
        rule.waitUntil(30_000) { messageView("明天会下雨吗") != null }
        // The message itself is drawn, but no node reads "搜索完成".
        rule.onAllNodesWithText("搜索完成").assertCountEquals(0)
    }

    /** The chat draws message text in a TextView inside the Compose tree. */
    private fun messageView(text: String): TextView? {
        // This is a depth-first search of the view tree. A TextView whose text equals the target
        // is returned. Otherwise each child of a ViewGroup is searched in order, the first hit
        // wins, and any other view gives null.
        fun find(view: View): TextView? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var found: TextView? = null
        // The tree is walked on the UI thread. found is assigned inside the lambda, which
        // runOnUiThread finishes before it returns.
        rule.runOnUiThread { found = find(rule.activity.window.decorView) }
        return found
    }

    private fun screenCenter(): Int {
        val view = rule.activity.window.decorView
        // The bitmap matches the decor view's size, so the whole window, backdrop included, is
        // captured.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread. Only the middle pixel is read, where the empty message
        // list leaves the backdrop visible.
        rule.runOnUiThread { view.draw(Canvas(shot)) }
        return shot.getPixel(shot.width / 2, shot.height / 2)
    }

    /**
     * The thresholds leave room for blending: pure red 0xFFFF0000 passes, while a pixel with red
     * 190, or with green 80, fails.
     */
    private fun isRed(pixel: Int) = Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60
}
