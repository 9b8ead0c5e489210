/*
 * Checks grant_diary_access through DiaryAccessManager. Grants are kept per conversation and per
 * date, and "dates" may be an array or a single string. A revoke action removes only the dates it
 * names, and a call that gives only a duration grants nothing. Each test uses a fresh temporary
 * workspace and the default conversation id "conv-test".
 */
package com.renveren.solme.agent.tools

import com.renveren.solme.data.local.memory.DiaryAccessManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrantDiaryAccessToolTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun grantsTheNamedDatesOnly() {
        val ctx = toolContext(tmp.newFolder("ws"))

        // Grants one date for ten minutes. The next checks confirm that neither the following day
        // nor another conversation gains access.
        val result = ctx.call("grant_diary_access", """{"dates":["2026-08-04"],"duration_minutes":10}""")

        assertTrue(result.error, result.success)
        assertTrue(DiaryAccessManager.isGranted(ctx.appContext, ctx.conversationId, "2026-08-04"))
        assertFalse(DiaryAccessManager.isGranted(ctx.appContext, ctx.conversationId, "2026-08-05"))
        // A grant made in conv-test must not carry over to any other conversation id.
        assertFalse(DiaryAccessManager.isGranted(ctx.appContext, "another-conv", "2026-08-04"))

        // One date given as a plain string grants that date, not every diary.
        ctx.call("grant_diary_access", """{"dates":"2026-08-06"}""")
        assertTrue(DiaryAccessManager.isGranted(ctx.appContext, ctx.conversationId, "2026-08-06"))
        assertFalse(DiaryAccessManager.isGranted(ctx.appContext, ctx.conversationId, "2026-08-05"))
    }

    @Test
    fun revokeLocksOneDateAndKeepsTheOthers() {
        val ctx = toolContext(tmp.newFolder("ws"))
        // Two dates are granted without a duration, so the revoke below can be seen to touch only
        // one of them.
        ctx.call("grant_diary_access", """{"dates":["2026-08-04","2026-08-05"]}""")

        // With action "revoke", the same dates argument names what to lock again. 2026-08-05 must
        // stay open.
        val result = ctx.call("grant_diary_access", """{"action":"revoke","dates":["2026-08-04"]}""")

        assertTrue(result.error, result.success)
        assertFalse(DiaryAccessManager.isGranted(ctx.appContext, ctx.conversationId, "2026-08-04"))
        assertTrue(DiaryAccessManager.isGranted(ctx.appContext, ctx.conversationId, "2026-08-05"))
    }

    @Test
    fun durationOnlyWithoutAGrantFails() {
        val ctx = toolContext(tmp.newFolder("ws"))

        // No dates and no action: the call must fail, and hasAnyAccess confirms that nothing at
        // all was granted to the conversation.
        val result = ctx.call("grant_diary_access", """{"duration_minutes":5}""")

        assertFalse(result.success)
        assertFalse(DiaryAccessManager.hasAnyAccess(ctx.appContext, ctx.conversationId))
    }
}
