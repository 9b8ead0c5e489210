package com.renveren.solme.data.proactive

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.renveren.solme.MainActivity
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.tools.SchedulerCreateTool
import com.renveren.solme.agent.tools.SchedulerStore
import com.renveren.solme.agent.tools.TaskStatus
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.memory.SolmeDatabase
import com.renveren.solme.data.local.memory.entity.MessageEntity
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.ProactiveConfig
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.model.TimeSlot
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.data.workspace.WorkspaceManager
import java.time.Duration
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.llm.LlmStandIn

@RunWith(RobolectricTestRunner::class)
class ProactiveWorkerTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var standIn: LlmStandIn
    private val folder = "小雪"
    private val convId = "conv-xue"

    @Before
    fun setUp() {
        // The app's WorkManager, bound to this test's application (the process-wide one keeps the
        // first test's).
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
        standIn = LlmStandIn().start()
        DataStore.saveApiConfig(
            context,
            ApiConfig(id = "stand-in", name = "stand-in", baseUrl = standIn.baseUrl, apiKey = standIn.apiKey,
                apiType = ApiType.OPENAI_COMPATIBLE, modelName = "stand-in-chat")
        )
        DataStore.saveTA(context, TA(id = "ta-xue", name = "小雪", workspaceFolder = folder, apiConfigId = "stand-in"))
        DataStore.saveConversation(context, Conversation(id = convId, title = "小雪", taId = "ta-xue", apiConfigId = "stand-in"))
    }

    @After
    fun tearDown() {
        WorkManagerImpl.setDelegate(null)
        standIn.close()
        SolmeDatabase.close(WorkspaceManager.getTAFolder(context, folder))
    }

    private fun messages(): List<MessageEntity> = runBlocking {
        ConversationStore.forWorkspace(context, WorkspaceManager.getTAFolder(context, folder)).getAllMessages(convId)
    }

    private fun notifications(): List<Notification> =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Run [id] on the app's WorkManager until it has finished; the main looper, where WorkManager
     * holds a delayed request until it comes due, is kept running. (work-testing 2.9.1's driver and builder do not run on
     * work-runtime 2.10.0: InstantiationError on StartStopTokens, NoSuchMethodError on WorkerFactory.)
     */
    private fun awaitWork(id: UUID) {
        val workManager = WorkManager.getInstance(context)
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            if (workManager.getWorkInfoById(id).get()?.state?.isFinished == true) return
            Thread.sleep(20)
        }
        throw AssertionError("work $id did not finish")
    }

    /** Create a task through scheduler_create and let its enqueued work run once its delay passed. */
    private fun createAndRunTask(args: String): String {
        val created = runBlocking {
            SchedulerCreateTool.execute(args, ToolContext(context, convId, folder, WorkspaceManager.getTAFolder(context, folder)))
        }
        assertTrue(created.error, created.success)
        val task = SchedulerStore.listTasks(context, convId).single()
        awaitWork(WorkManager.getInstance(context).getWorkInfosForUniqueWork(task.workName).get().single().id)
        return task.id
    }

    /** One unscheduled run, as ProactiveScheduler's periodic request makes it (no input). */
    private fun runSpontaneous() {
        val request = OneTimeWorkRequestBuilder<ProactiveWorker>().build()
        WorkManager.getInstance(context).enqueue(request)
        awaitWork(request.id)
    }

    @Test
    fun messageTaskIsSentNotifiedAndCompleted() {
        val taskId = createAndRunTask("""{"name":"吃药提醒","schedule_value":"+1s","message":"该吃药了"}""")

        val sent = messages().single()
        assertEquals("该吃药了", sent.content)
        assertEquals("assistant", sent.role)
        assertEquals("scheduler", sent.messageType)
        val notification = notifications().single()
        assertEquals("proactive_messages", notification.channelId)
        assertEquals(TaskStatus.COMPLETED, SchedulerStore.getTask(context, taskId)!!.status)
    }

    @Test
    fun aiTaskStoresTheGeneratedMessage() {
        val taskId = createAndRunTask("""{"name":"换衣服","schedule_value":"+1s","ai_task":"你刚换好衣服，告诉对方你准备好了"}""")

        val sent = messages().single()
        // The stand-in restates the last user message: the rendered prompt carrying the task.
        assertTrue(sent.content, sent.content.startsWith("You said:"))
        assertTrue(sent.content, sent.content.contains("你刚换好衣服，告诉对方你准备好了"))
        assertTrue(sent.osContent!!.contains("你刚换好衣服"))
        assertEquals(TaskStatus.COMPLETED, SchedulerStore.getTask(context, taskId)!!.status)
    }

    @Test
    fun spontaneousRunSendsOnlyInsideActiveHours() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val later = (hour + 2) % 24
        fun slot(start: Int, end: Int) = TimeSlot("custom", "自定义", start, end, true, 1.0f, 0, 0, "想找对方聊聊")
        DataStore.saveProactiveConfig(context, ProactiveConfig(conversationId = convId, enabled = true, timeSlots = listOf(slot(later, later + 1))))

        runSpontaneous()
        assertTrue(messages().isEmpty())
        assertTrue(notifications().isEmpty())

        DataStore.saveProactiveConfig(context, DataStore.getProactiveConfig(context, convId).copy(timeSlots = listOf(slot(0, 24))))
        runSpontaneous()
        assertTrue(messages().single().content.contains("想找对方聊聊"))
        val config = DataStore.getProactiveConfig(context, convId)
        assertEquals(1, config.todayProactiveCount)
        assertEquals(1, config.unrepliedProactiveCount)
    }

    @Test
    fun notificationTapOpensTheChat() {
        createAndRunTask("""{"name":"提醒","schedule_value":"+1s","message":"到点啦"}""")
        val intent = shadowOf(notifications().single().contentIntent).savedIntent
        FirstRunFlag.setOnboardingDone(context)

        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            var route: String? = null
            var argument: String? = null
            rule.waitUntil(30_000) {
                scenario.onActivity {
                    val entry = it.navController?.currentBackStackEntry
                    route = entry?.destination?.route
                    argument = entry?.arguments?.getString("conversationId")
                }
                route == "chat/{conversationId}"
            }
            assertEquals(convId, argument)
        }
    }
}
