/*
 * Tests the chat screen end to end. Each test navigates MainActivity to chat/conv-xiaotao, types
 * or seeds messages, and lets the reply run against LlmStandIn. It then checks both what is drawn
 * and what ConversationStore holds for the TA's workspace folder. Messages are found through the
 * Android TextViews in the window's view tree rather than Compose semantics. Long-press menus are
 * driven by calling the TextView's selection callback with a minimal ActionMode. A reply counts as
 * finished once DataChangeNotifier stops marking the conversation active. StickerStore,
 * FavoriteStore, SessionInstructionStore and MemoryConfig are set before the chat opens or read
 * after it.
 */
package com.renveren.solme.ui.chat

import androidx.compose.ui.test.onAllNodesWithContentDescription
import android.net.Uri
import android.graphics.Bitmap
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Looper
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.sticker.StickerEntity
import com.renveren.solme.data.local.sticker.StickerStore
import com.renveren.solme.data.local.sticker.StickerConfig
import com.renveren.solme.data.usage.AppUsageTracker
import com.renveren.solme.R
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.FavoriteStore
import com.renveren.solme.data.local.SessionInstructionStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.local.memory.entity.MessageEntity
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.settings.openRoute
import com.renveren.solme.util.FileLogger
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.llm.LlmStandIn

/**
 * The chat screen from MainActivity, against the stand-in LLM server: a TA "小桃" with its own
 * workspace, one conversation, an OpenAI-style ApiConfig pointing at the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var standIn: LlmStandIn
    /**
     * This is a getter, so the application context that Robolectric provides is fetched on each
     * use.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val convId = "conv-xiaotao"
    private val folder = "小桃"

    @Before
    fun setUp() {
        standIn = LlmStandIn().start()
        DataStore.saveApiConfig(
            context,
            ApiConfig(
                id = "stand-in", name = "stand-in", baseUrl = standIn.baseUrl, apiKey = standIn.apiKey,
                apiType = ApiType.OPENAI_COMPATIBLE, modelName = "stand-in-chat"
            )
        )
        DataStore.saveTA(context, TA(id = "ta-xiaotao", name = "小桃", workspaceFolder = folder, apiConfigId = "stand-in"))
        DataStore.saveConversation(context, Conversation(id = convId, title = "小桃", apiConfigId = "stand-in", taId = "ta-xiaotao"))
    }

    @After
    fun tearDown() {
        standIn.close()
    }

    /**
     * Messages are stored per workspace, so the store is resolved from the TA's folder "小桃" on
     * each call.
     */
    private fun store() = ConversationStore.forWorkspace(context, WorkspaceManager.getTAFolder(context, folder))

    /**
     * runBlocking makes the suspending read synchronous, so tests can assert on the list directly.
     */
    private fun stored(): List<MessageEntity> = runBlocking { store().getAllMessages(convId) }

    /**
     * Returns the id that appendMessage gives the new message. Tests use it in quote lines and
     * tool arguments.
     */
    private fun seed(role: MessageRole, content: String): Long = runBlocking { store().appendMessage(convId, role, content) }

    /** Waits with the main looper running: the chat's replies run on Dispatchers.Main. */
    private fun waitFor(timeoutMs: Long, condition: () -> Boolean) =
        rule.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Tests treat this as the reply being finished, with every message stored and safe to read.
     */
    private fun replyDone() = !DataChangeNotifier.isConversationActive(convId)

    private fun openChat() {
        // Navigation waits until navController exists and has a current destination.
        waitFor(30_000) { rule.activity.navController?.currentDestination != null }
        rule.runOnUiThread { rule.activity.navController!!.navigate("chat/$convId") }
        // waitForIdle lets the chat composition settle before the test touches its nodes.
        rule.waitForIdle()
    }

    private fun send(text: String) {
        // onNode requires exactly one match, so the chat must show a single editable field.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        // The send button is found by its content description "发送".
        rule.onNodeWithContentDescription("发送").performClick()
    }

    /** Message text is drawn by SelectableText, an Android TextView inside the list. */
    private fun shownTextView(text: String): TextView? = shownTextView { it == text }

    private fun shownTextView(matches: (String) -> Boolean): TextView? {
        fun walk(v: View): TextView? {
            // isShown requires the view and all its ancestors to be visible, so a hidden TextView
            // with the same text does not match.
            if (v is TextView && v.isShown && matches(v.text.toString())) return v
            // Children are searched in order, and the first match found depth-first is returned.
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))?.let { return it }
            return null
        }
        return walk(rule.activity.window.decorView)
    }

    /** Long-press menu of a message: the text view's own selection menu, one item chosen. */
    private fun chooseFromMenu(text: String, itemId: Int) {
        rule.runOnUiThread {
            val view = shownTextView(text)!!
            // The menu comes from the callback set on the message's TextView for text selection.
            val callback = view.customSelectionActionModeCallback
            // PopupMenu supplies an empty Menu for the callback to fill, since no real action mode
            // is started.
            val menu = PopupMenu(view.context, view).menu
            val mode = NoActionMode(menu)
            // The calls follow an action mode's life. Create fills the menu, the item click runs
            // the chosen action, and destroy ends the mode. findItem looks up the item the
            // callback added under itemId.
            callback.onCreateActionMode(mode, menu)
            callback.onActionItemClicked(mode, menu.findItem(itemId))
            callback.onDestroyActionMode(mode)
        }
        rule.waitForIdle()
    }

    /**
     * A minimal ActionMode for chooseFromMenu: setters do nothing and getters return null. getMenu
     * is the exception, returning the menu the callback filled.
     */
    private class NoActionMode(private val menu: Menu) : ActionMode() {
        override fun setTitle(title: CharSequence?) {}
        override fun setTitle(resId: Int) {}
        override fun setSubtitle(subtitle: CharSequence?) {}
        override fun setSubtitle(resId: Int) {}
        override fun setCustomView(view: View?) {}
        override fun invalidate() {}
        override fun finish() {}
        override fun getMenu(): Menu = menu
        override fun getTitle(): CharSequence? = null
        override fun getSubtitle(): CharSequence? = null
        override fun getCustomView(): View? = null
        /**
         * A fresh MenuInflater on the application context, in case the callback inflates menu
         * resources through the mode.
         */
        override fun getMenuInflater(): MenuInflater = MenuInflater(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun helloIsAnsweredByTheStreamedReplyAndBothAreStored() {
        openChat()
        send("hello")

        // The test waits for both the drawn echo and the end of the reply, because the stored list
        // is read next and must hold both messages.
        waitFor(60_000) { shownTextView("You said: hello") != null && replyDone() }
        assertEquals(
            listOf("user" to "hello", "assistant" to "You said: hello"),
            stored().map { it.role to it.content }
        )
    }

    @Test
    fun chatTimeIsCountedOnceTheChatIsLeft() {
        // The total is read first, so the check compares against it rather than expecting an
        // absolute value.
        val before = AppUsageTracker.getTotalChatUsageMillis(convId)
        openChat()
        send("hello")
        waitFor(60_000) { shownTextView("You said: hello") != null && replyDone() }
        // Leaving the chat is where the time is expected to be added. The wait fails if the total
        // never grows.
        rule.runOnUiThread { rule.activity.navController!!.popBackStack() }
        waitFor(30_000) { AppUsageTracker.getTotalChatUsageMillis(convId) > before }
    }

    @Test
    fun aSessionInstructionTurnedOnReachesTheModel() {
        openChat()
        // The instruction is reached through the chat's "更多" menu, then "会话指令".
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("会话指令").performClick()
        rule.onNodeWithText("启用会话指令").performClick()
        // This chooses the position option before typing the instruction text.
        rule.onNodeWithText("作为最新消息后的提醒").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("只用中文回答")
        rule.onNodeWithText("确定").performClick()
        // Confirming returns to the chat. currentDestination reports the route pattern, not the
        // filled-in id.
        waitFor(30_000) { rule.activity.navController?.currentDestination?.route == "chat/{conversationId}" }
        send("hello")
        // The stand-in repeats the last user message, which now carries the instruction.
        waitFor(60_000) { shownTextView { it.contains("只用中文回答") } != null && replyDone() }
    }

    /** One sticker in a pack of its own; the sticker database is one per process, so packs of earlier tests go first. */
    private fun importSticker(): StickerEntity {
        StickerStore.getAllPacks(context).forEach { StickerStore.deletePack(context, it.id) }
        // !! fails the test if createPack returns null.
        val pack = StickerStore.createPack(context, "识图")!!
        val png = File(context.cacheDir, "cat.png")
        // An 8 by 8 blank bitmap saved as PNG gives the import a real image file.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        StickerStore.importStickers(context, pack.id, listOf(Uri.fromFile(png)))
        // single() fails unless the new pack holds exactly one sticker.
        return StickerStore.getStickersByPacks(context, listOf(pack.id)).single()
    }

    private fun sendFromStickerPanel(sticker: StickerEntity) {
        rule.onNodeWithContentDescription("表情").performClick()
        // The panel fills in after opening. Each sticker's content description is its name.
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription(sticker.name).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(sticker.name).performClick()
    }

    @Test
    fun aStickerSentWithStickerVisionOnReachesTheModelAsAnImage() {
        // supportsVision is turned on for the API config, and the conversation's vision-sticker
        // switch is set with range 1. Together they send the sticker as an image part.
        DataStore.saveApiConfig(context, DataStore.getApiConfigById(context, "stand-in")!!.copy(supportsVision = true))
        StickerConfig.setVisionStickerEnabled(context, convId, true)
        StickerConfig.setVisionStickerRange(context, convId, 1)
        val sticker = importSticker()
        openChat()
        sendFromStickerPanel(sticker)
        // The stand-in writes each image part of the last user message as "[image]".
        waitFor(60_000) { shownTextView { it.contains("[image]") } != null && replyDone() }
        // The stored user message refers to the sticker through stickerId.
        assertEquals(sticker.id, stored().first { it.role == "user" }.stickerId)
    }

    @Test
    fun aStickerSentFromThePanelShowsItsPictureWhoseLongPressQuotesFavoritesAndRecallsIt() {
        val sticker = importSticker()
        openChat()
        sendFromStickerPanel(sticker)
        // Two stored messages are expected: the sticker message and the reply.
        waitFor(60_000) { replyDone() && stored().size == 2 }
        // With the panel closed, the sticker's picture is the chat's.
        rule.onNodeWithContentDescription("表情").performClick()
        waitFor(30_000) { rule.onAllNodesWithContentDescription(sticker.name).fetchSemanticsNodes().size == 1 }
        // The sticker is drawn as a picture, not as its bracketed text form.
        assertNull(shownTextView("[表情包：${sticker.name}]"))

        rule.onNodeWithContentDescription(sticker.name).performTouchInput { longClick() }
        rule.onNodeWithText("引用").assertExists()
        rule.onNodeWithText("收藏").performClick()
        // The favorite stores the sticker in its bracketed text form "[表情包：name]".
        assertEquals("[表情包：${sticker.name}]", FavoriteStore.getAll(context).single().content)
        rule.onNodeWithContentDescription(sticker.name).performTouchInput { longClick() }
        rule.onNodeWithText("撤回").performClick()
        // Recall removes the user message from the store. The reply is not checked.
        waitFor(30_000) { stored().none { it.role == "user" } }
    }

    @Test
    fun aBracketPairInAMarkdownRenderedReplyShowsTheChosenBracketStyle() {
        // 小字号 + 斜体 + 单独成段 on the bracket style page; the scope stays 仅 AI 消息 and Markdown on.
        rule.openRoute("chat_bracket_style/$convId")
        // The three options are clicked on the bracket style page before the chat is opened.
        rule.onNodeWithText("斜体").performClick()
        rule.onNodeWithText("小字号").performClick()
        rule.onNodeWithText("单独成段").performClick()
        openChat()
        send("今天下雪了（推开窗）好冷")

        waitFor(60_000) { replyDone() && shownTextView { it.startsWith("You said: ") } != null }
        val shown = shownTextView { it.startsWith("You said: ") }!!.text as Spanned
        // The block stands on its own line.
        assertEquals("You said: 今天下雪了\n（推开窗）\n好冷", shown.toString())
        val bracket = shown.indexOf("（")
        // A span covers the bracket when it starts at the opening full-width bracket and ends just
        // past the closing one. In "You said: 今天下雪了\n（推开窗）\n好冷", "（" is at index 16 and "）" at 20,
        // so the span must run from 16 to 21.
        fun covers(span: Any) = shown.getSpanStart(span) == bracket && shown.getSpanEnd(span) == shown.indexOf("）") + 1
        assertTrue(shown.getSpans(0, shown.length, StyleSpan::class.java).any { it.style == Typeface.ITALIC && covers(it) })
        assertTrue(shown.getSpans(0, shown.length, RelativeSizeSpan::class.java).any { covers(it) })
    }

    @Test
    fun getMessageContextNamesATaWithTheDefaultPersonaByItsName() {
        // Agent mode is enabled for the conversation so the reply can make a tool call.
        MemoryConfig.setAgentEnabled(context, convId, true)
        seed(MessageRole.USER, "在吗")
        val replyId = seed(MessageRole.ASSISTANT, "我在呢")
        openChat()
        // The sent text names the tool and its JSON arguments, here the id of the seeded reply.
        send("""call get_message_context {"message_id":$replyId}""")

        // Four stored messages are expected: the two seeded ones, the sent one and the answer.
        waitFor(60_000) { replyDone() && stored().size == 4 }
        val answer = stored()[3].content
        // The tool output labels the quoted message with the TA's name "小桃". answer doubles as the
        // failure message.
        assertTrue(answer, answer.contains("[小桃] ← 被引用的消息: 我在呢"))
    }

    @Test
    fun memorySearchShowsItsToolBubbleAndTheFinalAnswer() {
        MemoryConfig.setAgentEnabled(context, convId, true)
        // A dated Markdown file under the workspace's memory folder holds the text the search
        // should find.
        File(WorkspaceManager.getTAFolder(context, folder), "memory/2026-03-02.md")
            .writeText("# 2026-03-02\n\n用户今天开始学萨克斯了，每天练半小时。\n")
        openChat()
        send("""call memory_search {"query":"萨克斯"}""")

        waitFor(60_000) { replyDone() && stored().size == 2 }
        // The tool status bubble shows the app's success string for memory_search.
        rule.onNodeWithText(context.getString(R.string.tool_status_memory_search_success)).assertExists()
        val answer = stored()[1]
        assertEquals("assistant", answer.role)
        // Only two messages are stored, the sent one and the answer, so the tool call itself is
        // not kept as a message.
        assertTrue(answer.content, answer.content.startsWith("memory_search returned: ") && "萨克斯" in answer.content)
        // The answer is drawn as Markdown, so its text view holds the rendered text.
        waitFor(30_000) { shownTextView { it.startsWith("memory_search returned: ") } != null }
    }

    @Test
    fun aSegmentedConversationStoresEachLineOfTheReplyAsItsOwnMessage() {
        openChat()
        // Segmenting is switched on in the conversation's chat settings.
        rule.runOnUiThread { rule.activity.navController!!.navigate("chat_backdrop/$convId") }
        // One click turns segmenting on for this conversation, then the test goes back to the
        // chat.
        rule.onNodeWithText("分段发送").performScrollTo().performClick()
        rule.runOnUiThread { rule.activity.navController!!.popBackStack() }
        waitFor(30_000) { rule.activity.navController?.currentDestination?.route == "chat/{conversationId}" }
        send("早上好\n今天去爬山")

        waitFor(60_000) { replyDone() && stored().size == 3 }
        // Each line of the two-line echo becomes its own assistant message. The user message stays
        // whole, newline included.
        assertEquals(
            listOf("user" to "早上好\n今天去爬山", "assistant" to "You said: 早上好", "assistant" to "今天去爬山"),
            stored().map { it.role to it.content }
        )
    }

    @Test
    fun aReplyWithThinkingKeepsItOnTheMessageAndShowsTheThinkingCard() {
        // A model with a thinking switch: the stand-in then streams a reasoning text before the answer.
        DataStore.saveApiConfig(
            context,
            ApiConfig(
                id = "stand-in", name = "stand-in", baseUrl = standIn.baseUrl, apiKey = standIn.apiKey,
                apiType = ApiType.OPENAI_COMPATIBLE, modelName = "mimo-stand-in"
            )
        )
        openChat()
        send("hello there")

        waitFor(60_000) { replyDone() && stored().size == 2 }
        val reply = stored()[1]
        // The thinking text is stored apart from the content. "hello there" is two words, which
        // matches the reasoning text.
        assertEquals("You said: hello there" to "The last message has 2 words.", reply.content to reply.thinkingContent)
        waitFor(30_000) { rule.onAllNodesWithText("思考过程", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aTailReminderSessionInstructionGoesOutWithTheLastUserMessage() {
        // The instruction, its position and the switch are all set in SessionInstructionStore
        // before the chat opens.
        SessionInstructionStore.setInstruction(context, convId, "每句话都用“喵”结尾")
        SessionInstructionStore.setPosition(context, convId, SessionInstructionStore.POSITION_TAIL_REMINDER)
        SessionInstructionStore.setEnabled(context, convId, true)
        openChat()
        send("hello")

        // The stand-in restates the last user message as the model received it.
        waitFor(60_000) { replyDone() && stored().size == 2 }
        // The echo ends with the buildTailReminder text after a blank line. The stored user
        // message, checked next, stays plain "hello", so the reminder is added only to what is
        // sent.
        assertEquals(
            "You said: hello\n\n" + SessionInstructionStore.buildTailReminder("每句话都用“喵”结尾"),
            stored()[1].content
        )
        assertEquals("hello", stored()[0].content)
    }

    @Test
    fun aRejectedRequestShowsTheErrorAndStoresNoReply() {
        // The same config as setUp, but with an API key the server refuses.
        DataStore.saveApiConfig(
            context,
            ApiConfig(
                id = "stand-in", name = "stand-in", baseUrl = standIn.baseUrl, apiKey = "wrong-key",
                apiType = ApiType.OPENAI_COMPATIBLE, modelName = "stand-in-chat"
            )
        )
        openChat()
        send("hello")

        waitFor(60_000) {
            replyDone() && rule.onAllNodesWithText("请求失败", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // Only the user message is stored; the failed request leaves no assistant message.
        assertEquals(listOf("user" to "hello"), stored().map { it.role to it.content })
        // The failure is in the log files that 分享日志 shares.
        val logLines = FileLogger.getLogFiles().filter { it.name.endsWith(".txt") }.flatMap { it.readLines() }
        // One line must hold all three together: API_ERROR, the server's base URL and status 401.
        assertTrue(logLines.any { "API_ERROR" in it && standIn.baseUrl in it && "Status: 401" in it })
    }

    @Test
    fun blankInputSendsNothing() {
        openChat()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        // With only spaces typed, the button is disabled, and clicking it anyway sends nothing.
        rule.onNodeWithContentDescription("发送").assertIsNotEnabled().performClick()
        rule.waitForIdle()

        assertTrue(stored().isEmpty())
    }

    @Test
    fun copyPutsTheMessageOnTheClipboard() {
        seed(MessageRole.USER, "hello")
        seed(MessageRole.ASSISTANT, "You said: hello")
        openChat()
        waitFor(30_000) { shownTextView("You said: hello") != null }

        // R.id.action_copy is the item the selection callback adds for copying.
        chooseFromMenu("You said: hello", R.id.action_copy)

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first clip item holds exactly the message text.
        assertEquals("You said: hello", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun quoteShowsAboveTheInputAndTheSentMessageCarriesIt() {
        seed(MessageRole.USER, "hello")
        val replyId = seed(MessageRole.ASSISTANT, "You said: hello")
        openChat()
        waitFor(30_000) { shownTextView("You said: hello") != null }

        chooseFromMenu("You said: hello", R.id.action_quote)
        // The quote bar shows the TA's name and the quoted text, without the message id.
        rule.onNodeWithText("引用 小桃：You said: hello").assertExists()
        send("why")

        waitFor(60_000) { stored().size == 4 && replyDone() }
        // The stored message starts with a quote line that carries the quoted id, followed by a
        // newline and the typed text. With replyId 2 it reads "> 引用 小桃 #2：You said: hello\nwhy".
        assertEquals("> 引用 小桃 #$replyId：You said: hello\nwhy", stored()[2].content)
        // The quote bar is cleared once the message is sent.
        rule.onNodeWithText("引用 小桃：You said: hello").assertDoesNotExist()
    }

    @Test
    fun recallRemovesTheUserMessage() {
        seed(MessageRole.USER, "hello")
        seed(MessageRole.ASSISTANT, "You said: hello")
        openChat()
        waitFor(30_000) { shownTextView("hello") != null }

        // Recall is chosen on the user message, not on the reply.
        chooseFromMenu("hello", R.id.action_recall)

        waitFor(30_000) { shownTextView("hello") == null }
        // Only the assistant message remains stored.
        assertEquals(listOf("You said: hello"), stored().map { it.content })
    }

    @Test
    fun favoriteIsStoredInFavoriteStore() {
        seed(MessageRole.USER, "hello")
        seed(MessageRole.ASSISTANT, "You said: hello")
        openChat()
        waitFor(30_000) { shownTextView("You said: hello") != null }

        chooseFromMenu("You said: hello", R.id.action_favorite)

        val favorite = FavoriteStore.getAll(context).single()
        // The favorite keeps the message's content and role, along with its conversation's id and
        // title.
        assertEquals("You said: hello" to "assistant", favorite.content to favorite.role)
        assertEquals(convId to "小桃", favorite.conversationId to favorite.conversationTitle)
    }

    @Test
    fun tappingAQuoteJumpsToTheQuotedMessageAndHighlightsIt() {
        val firstId = seed(MessageRole.USER, "第1条")
        // Messages 2 to 40 alternate roles, with even numbers from the assistant. The list is long
        // enough that the first message starts outside the drawn area.
        for (i in 2..40) seed(if (i % 2 == 0) MessageRole.ASSISTANT else MessageRole.USER, "第${i}条")
        // The quote line uses the format a sent quote is stored in and points at the first
        // message's id.
        seed(MessageRole.USER, "> 引用 我 #$firstId：第1条\n还记得吗")
        openChat()
        waitFor(30_000) { shownTextView("还记得吗") != null }
        // The first message is not drawn at the start, which the jump then changes.
        assertNull(shownTextView("第1条"))

        // The quote inside the message is drawn as "我：第1条" and is the target of the tap.
        rule.onNodeWithText("我：第1条").performClick()

        waitFor(30_000) { shownTextView("第1条") != null }
        // A node marked selected must exist, which is read as the highlight on the jumped-to
        // message.
        rule.onNode(isSelected()).assertExists()
    }
}
