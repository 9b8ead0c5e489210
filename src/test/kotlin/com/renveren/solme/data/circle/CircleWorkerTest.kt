package com.renveren.solme.data.circle

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.circle.CircleDb
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.llm.LlmStandIn

@RunWith(RobolectricTestRunner::class)
class CircleWorkerTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var standIn: LlmStandIn

    @Before
    fun setUp() {
        standIn = LlmStandIn().start()
        resetCircleDb()
        // DataStore's conversation cache also outlives a single test, so it is cleared before c1
        // is saved.
        DataStore.invalidateConversationsCache()
        DataStore.saveTA(app, TA(id = "ta1", name = "小雪"))
        DataStore.saveConversation(app, Conversation(id = "c1", title = "小雪", apiConfigId = "cfg", taId = "ta1"))
        // The circle is on for c1, all day, and a due round always posts.
        app.getSharedPreferences("circle_scheduler", 0).edit().putBoolean("enabled_c1", true).commit()
        CircleScheduler.setActiveTimeRange(app, 0, 23, "c1")
        CircleScheduler.setPostProbability(app, 100, "c1")
    }

    @After
    fun tearDown() {
        standIn.close()
        resetCircleDb()
        DataStore.invalidateConversationsCache()
    }

    /** CircleDb is a process-wide singleton; each test starts from a fresh file. */
    private fun resetCircleDb() {
        // Reflection reaches the private static "instance" field. Closing the open database and
        // setting the field to null makes the next use open it anew.
        val field = CircleDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as CircleDb?)?.close()
        field.set(null, null)
    }

    private fun apiConfig(key: String = standIn.apiKey) = DataStore.saveApiConfig(app, ApiConfig(
        id = "cfg", name = "stand-in", baseUrl = standIn.baseUrl, apiKey = key,
        apiType = ApiType.OPENAI_COMPATIBLE, modelName = "stand-in-chat"
    ))

    /**
     * Runs one round of the worker on the test thread and returns its result.
     */
    private fun runWorker(): ListenableWorker.Result = runBlocking { circleWorker(app).doWork() }

    @Test
    fun taWithCircleOnPostsAGeneratedMoment() {
        apiConfig()
        // The round reports success here and also when the request fails below, so the stored
        // moments, not the result, tell the two cases apart.
        assertEquals(ListenableWorker.Result.success(), runWorker())

        val moment = CircleStore.getMomentsByConversation(app, "c1").single()
        assertEquals(AuthorType.TA, moment.authorType)
        assertEquals("小雪", moment.authorName)
        assertEquals("ta1", moment.taId)
        // The stand-in restates the rendered post prompt (template 2 with the time filled in).
        assertTrue(moment.content, moment.content.startsWith("You said: 【系统提示：当前时间"))
        assertEquals(moment.content.removePrefix("You said: "), moment.osPrompt)
        assertEquals(1, CircleScheduler.getTodayMomentCount(app, "c1"))
        // shadowOf(app) records the broadcasts sent, and one must carry
        // CircleWorker.ACTION_CIRCLE_UPDATED.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == CircleWorker.ACTION_CIRCLE_UPDATED })
    }

    @Test
    fun failedRequestSavesNothingAndLeavesTheIntervalAlone() {
        apiConfig(key = "wrong-key")
        assertEquals(ListenableWorker.Result.success(), runWorker())

        assertTrue(CircleStore.getAllMoments(app).isEmpty())
        // A last circle time of 0 means the failed round was not counted as a post.
        assertEquals(0L, CircleScheduler.getLastCircleTime(app, "c1"))
    }

    @Test
    fun dailyLimitReachedPostsNothing() {
        apiConfig()
        // A limit of 0 puts even the first post of the day over the limit.
        CircleScheduler.setDailyMomentLimit(app, 0, "c1")
        runWorker()

        assertTrue(CircleStore.getAllMoments(app).isEmpty())
    }
}

/**
 * A CircleWorker as WorkManager builds it. work-testing 2.9.1's TestListenableWorkerBuilder calls
 * WorkerFactory.getDefaultWorkerFactory(), which work-runtime 2.10.0 no longer has, so the worker's
 * parameters are made here the way that builder makes them.
 */
internal fun circleWorker(context: android.content.Context, input: androidx.work.Data = androidx.work.Data.EMPTY): CircleWorker {
    // One single-thread executor serves as the background executor and as the base of the task
    // executor.
    val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
    // The positional arguments are, in order: a random work id, the input data, no tags, empty
    // runtime extras, a run attempt count of 1, generation 0, the executor, the coroutine context,
    // a task executor on the same executor, a worker factory, and test progress and foreground
    // updaters.
    val params = androidx.work.WorkerParameters(
        java.util.UUID.randomUUID(), input, emptyList(), androidx.work.WorkerParameters.RuntimeExtras(), 1, 0,
        executor, kotlinx.coroutines.Dispatchers.Default,
        androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(executor),
        object : androidx.work.WorkerFactory() {
            // This factory returns null for any class name. The worker is constructed directly
            // below, not through the factory.
            override fun createWorker(appContext: android.content.Context, workerClassName: String, workerParameters: androidx.work.WorkerParameters) = null
        },
        androidx.work.testing.TestProgressUpdater(), androidx.work.testing.TestForegroundUpdater(),
    )
    return CircleWorker(context, params)
}
