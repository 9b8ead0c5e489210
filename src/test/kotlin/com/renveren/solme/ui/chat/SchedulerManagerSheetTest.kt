/*
 * Seeds SchedulerStore with one waiting message task for "conv_sched", renders
 * SchedulerManagerSheet for that conversation, and cancels the task through its button. It then
 * checks three effects: the stored status becomes CANCELLED, the row offers deletion, and
 * ToolCallHistoryStore records the cancel as a scheduler_cancel call.
 */
package com.renveren.solme.ui.chat

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.tools.ScheduledTask
import com.renveren.solme.agent.tools.SchedulerStore
import com.renveren.solme.agent.tools.TaskMode
import com.renveren.solme.agent.tools.TaskStatus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchedulerManagerSheetTest {

    @get:Rule
    val rule = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun aWaitingTaskShowsAndCancellingItMarksItCancelled() {
        // triggerAt is now plus 600_000 ms, matching delaySeconds 600, so the task lies ten
        // minutes ahead and is still waiting when the sheet loads.
        val now = System.currentTimeMillis()
        SchedulerStore.addTask(
            app,
            ScheduledTask(
                id = "t1", workName = "scheduler_t1", conversationId = "conv_sched", name = "喝水提醒",
                taskMode = TaskMode.MESSAGE, content = "记得喝水", delaySeconds = 600,
                triggerAt = now + 600_000, createdAt = now,
            )
        )
        // createComposeRule hosts the sheet with no activity of the app; onDismiss does nothing
        // because nothing here closes the sheet.
        rule.setContent { SchedulerManagerSheet(conversationId = "conv_sched", onDismiss = {}) }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("喝水提醒").fetchSemanticsNodes().isNotEmpty() }

        // onNodeWithText requires a single match; with one task there is one cancel button.
        rule.onNodeWithText("取消").performClick()
        rule.waitUntil(30_000) { SchedulerStore.getTask(app, "t1")?.status == TaskStatus.CANCELLED }
        // Once cancelled the row offers deletion, and the cancel is kept as a scheduler_cancel call.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("删除").fetchSemanticsNodes().isNotEmpty() }
        // last() is the newest history entry for the conversation, read once after the waits above
        // have passed.
        assertEquals("scheduler_cancel", ToolCallHistoryStore.observe("conv_sched").value.history.last().toolName)
    }
}
