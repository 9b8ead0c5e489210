/*
 * Runs the memory pipeline end to end against LlmStandIn. setUp saves an API config, a TA with its
 * own workspace folder and a conversation, all keyed by a random eight-character suffix. It then
 * switches memory on for that conversation and opens the TA folder's ConversationStore with a
 * session row. Each test writes turns with chat(), then drives MemoryScheduler, MemoryFlushWorker,
 * MemoryDreamWorker or DiaryManager. It checks the files WorkspaceManager resolves for the folder,
 * the stored messages and the token-usage rows. Background output is polled with waitFor, while
 * workers run inline through doWork with hand-built WorkerParameters.
 */
package com.renveren.solme.data.local.memory

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.search.HybridSearchManager
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.workspace.WorkspaceManager
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.LlmStandIn

/**
 * The memory engine against the LLM stand-in (which answers "You said: <last user message>"), on a
 * TA workspace and conversation made for each test.
 */
@RunWith(RobolectricTestRunner::class)
class MemoryEngineTest {

    private lateinit var standIn: LlmStandIn
    private lateinit var context: Context
    private lateinit var apiConfig: ApiConfig
    private lateinit var conversationId: String
    private lateinit var taId: String
    private lateinit var folder: String
    private lateinit var store: ConversationStore

    @Before
    fun setUp() = runBlocking {
        standIn = LlmStandIn().start()
        context = ApplicationProvider.getApplicationContext()
        // The suffix gives each test its own config, TA, conversation and folder, so no test reads
        // another's files or rows.
        val suffix = UUID.randomUUID().toString().take(8)
        apiConfig = ApiConfig(
            id = "cfg-$suffix", name = "stand-in", baseUrl = standIn.baseUrl, apiKey = standIn.apiKey,
            apiType = ApiType.OPENAI_COMPATIBLE, modelName = "stand-in-chat"
        )
        DataStore.saveApiConfig(context, apiConfig)
        taId = "ta-$suffix"
        folder = "ws-$suffix"
        DataStore.saveTA(context, TA(id = taId, name = "小红", workspaceFolder = folder))
        conversationId = "conv-$suffix"
        DataStore.saveConversation(context, Conversation(id = conversationId, title = "小红", apiConfigId = apiConfig.id, taId = taId))
        // Memory is switched on per conversation id, not for the whole app.
        MemoryConfig.setMemoryEnabled(context, conversationId, true)
        store = ConversationStore.forWorkspace(context, WorkspaceManager.getTAFolder(context, folder))
        // The session row exists before chat() appends to it.
        store.ensureSession(conversationId, "小红")
    }

    @After
    fun tearDown() {
        // MemoryScheduler outlives the test; unbinding stops its timer from checking this store.
        MemoryScheduler.setCurrentConversation(null)
        standIn.close()
    }

    private suspend fun chat(vararg turns: Pair<String, String>) {
        // Each pair adds one user message followed by one assistant reply, so three pairs add six
        // messages in order.
        for ((user, ta) in turns) {
            store.appendMessage(conversationId, MessageRole.USER, user)
            store.appendMessage(conversationId, MessageRole.ASSISTANT, ta)
        }
    }

    /**
     * Parameters for running a worker's doWork() directly. (work-testing 2.9.1, the version on the
     * test class path, does not run against work-runtime 2.10.0.)
     */
    private fun workerParameters(): WorkerParameters {
        // One single-thread executor backs both the background executor and the task executor that
        // the worker sees.
        val executor = Executors.newSingleThreadExecutor()
        // The worker gets no input data, no tags, empty runtime extras, and zero for both the run
        // attempt count and the generation.
        return WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, Dispatchers.Default, WorkManagerTaskExecutor(executor),
            object : WorkerFactory() {
                // The factory returns null for every class name; the tests construct their workers
                // themselves.
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
            },
            { _, _, _ -> SettableFuture.create<Void>() },
            { _, _, _ -> SettableFuture.create<Void>() }
        )
    }

    /**
     * The file is resolved again on each call, so it is always the dated file for the current day.
     */
    private fun todayMemoryFile(): File = WorkspaceManager.getTodayMemoryFile(context, folder)

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 50 ms for up to 20 seconds, then fails with the given description.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    @Test
    fun trimmedMessagesFlushIntoTheMemoryFileAndMemorySearchFindsThem() = runBlocking {
        // A window of two turns over three pairs leaves the first pair outside it, so the first
        // pair's text should reach the memory file.
        MemoryConfig.setMaxContextTurns(context, conversationId, 2)
        chat("我最喜欢的水果是榴莲" to "记住啦", "今天下雨了" to "记得带伞", "晚安" to "晚安")
        // The scheduler is given the TA, folder, store and conversation before it is told about
        // the trim.
        MemoryScheduler.bindWorkspace(taId, folder, store, conversationId)

        val window = store.loadContextForLlm(conversationId, 2, 0)
        // The flush runs in the background, which is why the checks below poll instead of
        // asserting at once.
        MemoryScheduler.onContextTrimmed(conversationId, window.trimmedMessages)

        waitFor("the trimmed turn in today's memory file") { todayMemoryFile().readText().contains("## Trimmed Context") }
        assertTrue(todayMemoryFile().readText().contains("我最喜欢的水果是榴莲"))
        // The summary also goes back into the conversation as a context-summary message.
        waitFor("the context summary message") {
            // waitFor's condition cannot suspend, so the store query gets its own runBlocking.
            runBlocking { store.getAllMessages(conversationId).any { it.messageType == "context_summary" } }
        }

        val search = HybridSearchManager.get(context, WorkspaceManager.getTAFolder(context, folder), conversationId)
        // The index is synced explicitly so the newly written memory file is chunked before the
        // query.
        search.syncIndex()
        val hits = search.hybridSearch("榴莲")
        // The hit must come from today's memory file itself, and its chunk text must contain the
        // search term.
        assertTrue(hits.any { it.filePath == todayMemoryFile().absolutePath && it.chunkText.contains("榴莲") })
    }

    @Test
    fun backgroundFlushWorkerWritesTheDailySummary() = runBlocking {
        chat("周末我们去爬山吧" to "好呀")

        // doWork runs on the test thread, so the file is complete by the time it returns.
        val result = MemoryFlushWorker(context, workerParameters()).doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        val text = todayMemoryFile().readText()
        // Using the file text as the assertion message shows what was written if the check fails.
        assertTrue(text, text.contains("## Daily Summary") && text.contains("周末我们去爬山吧"))
    }

    @Test
    fun dreamWorkerRewritesMemoryMdFromTheDailyRecords() = runBlocking {
        MemoryConfig.setDeepDreamEnabled(context, conversationId, true)
        // The stand-in echoes the prompt, which carries the daily records, so its reply holds this
        // [MEMORY] section.
        todayMemoryFile().appendText("[MEMORY]\n- 小明喜欢榴莲\n")

        MemoryDreamWorker(context, workerParameters()).doWork()

        // Only the bullet line of the [MEMORY] section ends up in MEMORY.md; the trim removes
        // surrounding whitespace.
        assertEquals("- 小明喜欢榴莲", WorkspaceManager.readMemoryMd(context, folder).trim())
    }

    @Test
    fun diaryManagerWritesAnEntryAndRecordsItsTokens() = runBlocking {
        val ok = DiaryManager(context, conversationId, folder)
            .generateDiary(apiConfig, "小明", "小红", 7L, "小明: 今天去看海了")

        assertTrue(ok)
        val diary = WorkspaceManager.getDiaryFile(context, folder).readText()
        // The entry opens with the "# Diary: " heading and holds the chat text.
        assertTrue(diary, diary.startsWith("# Diary: ") && diary.contains("今天去看海了"))
        assertEquals(7L, MemoryConfig.getLastDiaryMessageId(context, conversationId))
        // The diary call's tokens land in the same workspace store, under source "diary" and this
        // config's id.
        assertTrue(store.getAllTokenUsage().any { it.source == "diary" && it.configId == apiConfig.id })
    }
}
