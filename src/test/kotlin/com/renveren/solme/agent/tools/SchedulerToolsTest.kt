/*
 * Drives the scheduler_create, scheduler_list and scheduler_cancel tools, and checks their effects
 * in SchedulerStore, WorkManager and DataStore. The first test follows one task from creation to
 * cancellation, taking the id from the listed text the way a caller of the tool would. The second
 * checks that bad input stores nothing. The third checks that a task can only be cancelled from
 * the conversation that created it. Tasks are listed per conversation id, so the two contexts in
 * the last test share a workspace but not tasks.
 */
package com.renveren.solme.agent.tools

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renveren.solme.data.local.DataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchedulerToolsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun createdTaskIsStoredEnqueuedListedAndCancelledByTheListedId() {
        val ctx = toolContext(tmp.newFolder("ws"))

        // "+10m" is a relative delay of 10 minutes, which is 600 seconds as asserted below.
        // Passing "message" makes this a MESSAGE-mode task whose content is that text.
        val created = ctx.call("scheduler_create", """{"name":"吃药提醒","schedule_value":"+10m","message":"该吃药了"}""")
        assertTrue(created.error, created.success)

        // single() also asserts that exactly one task was stored for this conversation.
        val task = SchedulerStore.listTasks(ctx.appContext, ctx.conversationId).single()
        assertEquals(TaskStatus.WAITING, task.status)
        assertEquals(TaskMode.MESSAGE, task.taskMode)
        assertEquals("该吃药了", task.content)
        assertEquals(600L, task.delaySeconds)
        // The creation reply must name the stored task's id.
        assertTrue(created.content.contains("任务ID: ${task.id}"))
        // workName is the task's unique WorkManager name, and exactly one work item is expected
        // under it, still waiting to run.
        val work = WorkManager.getInstance(ctx.appContext).getWorkInfosForUniqueWork(task.workName).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // Creating a task also switches on the conversation's proactive config.
        assertTrue(DataStore.getProactiveConfig(ctx.appContext, ctx.conversationId).enabled)

        val listed = ctx.call("scheduler_list", "{}")
        assertTrue(listed.error, listed.success)
        assertTrue(listed.content, listed.content.contains("吃药提醒"))
        // The listing shows each task's id in square brackets before its name. The pattern accepts
        // hex digits and dashes only.
        val shownId = Regex("""\[([0-9a-fA-F-]+)\] 吃药提醒""").find(listed.content)?.groupValues?.get(1)
        assertNotNull(listed.content, shownId)

        // The id is taken from the listing rather than from the store, so the listed form must be
        // one that scheduler_cancel accepts.
        val cancelled = ctx.call("scheduler_cancel", """{"task_id":"$shownId"}""")
        assertTrue(cancelled.error, cancelled.success)
        // Cancelling both marks the stored task CANCELLED and cancels its unique work.
        assertEquals(TaskStatus.CANCELLED, SchedulerStore.getTask(ctx.appContext, task.id)!!.status)
        val cancelledWork = WorkManager.getInstance(ctx.appContext).getWorkInfosForUniqueWork(task.workName).get().single()
        assertEquals(WorkInfo.State.CANCELLED, cancelledWork.state)
    }

    @Test
    fun createRefusesBadScheduleValuesAndBothModesAtOnce() {
        val ctx = toolContext(tmp.newFolder("ws"))

        // Three refusals. "10m" lacks the leading "+", "+0s" is a zero delay, and passing both
        // message and ai_task asks for two modes at once. None of them may leave a task in the
        // store.
        val noUnit = ctx.call("scheduler_create", """{"name":"x","schedule_value":"10m","message":"hi"}""")
        val zero = ctx.call("scheduler_create", """{"name":"x","schedule_value":"+0s","message":"hi"}""")
        val both = ctx.call("scheduler_create", """{"name":"x","schedule_value":"+1m","message":"hi","ai_task":"say hi"}""")

        assertFalse(noUnit.success)
        assertFalse(zero.success)
        assertFalse(both.success)
        assertTrue(SchedulerStore.listTasks(ctx.appContext, ctx.conversationId).isEmpty())
    }

    @Test
    fun cancelRefusesATaskOfAnotherConversation() {
        val ws = tmp.newFolder("ws")
        val other = toolContext(ws, "conv-other")
        // Created under "conv-other" with ai_task instead of message, one hour ahead.
        other.call("scheduler_create", """{"name":"别人的","schedule_value":"+1h","ai_task":"问候一下"}""")
        val task = SchedulerStore.listTasks(other.appContext, "conv-other").single()

        // The default conversation "conv-test" tries to cancel the other conversation's task. It
        // must be refused, and the task stays WAITING.
        val result = toolContext(ws).call("scheduler_cancel", """{"task_id":"${task.id}"}""")

        assertFalse(result.success)
        assertEquals(TaskStatus.WAITING, SchedulerStore.getTask(other.appContext, task.id)!!.status)
    }
}
