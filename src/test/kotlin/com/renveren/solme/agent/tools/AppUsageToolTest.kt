/*
 * Robolectric tests of the get_app_usage tool, called through the registry with empty JSON
 * arguments. Usage access is set by changing the GET_USAGE_STATS app-op mode on the shadowed
 * AppOpsManager. When access is ignored, the tool still succeeds and returns a refusal text as its
 * content. When access is allowed, the test feeds four packages' foreground times and expects
 * totals by category, longest first, with the system package left out.
 */
package com.renveren.solme.agent.tools

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import com.renveren.solme.agent.ToolContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class AppUsageToolTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private fun setUsageAccess(ctx: ToolContext, mode: Int) {
        val appOps = ctx.appContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // The mode is set for this process's uid and package, the pair the tool's own check looks
        // up.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.appContext.packageName, mode)
    }

    @Test
    fun withoutUsageAccessAnswersWithTheRefusal() {
        val ctx = toolContext(tmp.newFolder("ws"))
        setUsageAccess(ctx, AppOpsManager.MODE_IGNORED)

        val result = ctx.call("get_app_usage", "{}")

        // The refusal comes back as a successful result whose content is the message, not as a
        // failure.
        assertTrue(result.success)
        assertEquals("用户尚未授予使用情况访问权限，无法查询。", result.content)
    }

    @Test
    fun withUsageAccessSumsTodayByCategoryLongestFirstWithoutSystemApps() {
        val ctx = toolContext(tmp.newFolder("ws"))
        setUsageAccess(ctx, AppOpsManager.MODE_ALLOWED)
        val usm = shadowOf(ctx.appContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        // The stats span from epoch 0 to Long.MAX_VALUE / 2, so they overlap whatever window for
        // today the tool asks for, at any clock time.
        fun used(pkg: String, minutes: Long) = usm.addUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(0L).setLastTimeStamp(Long.MAX_VALUE / 2)
                .setTotalTimeInForeground(minutes * 60_000L).build()
        )
        used("com.tencent.mm", 30)
        used("com.sina.weibo", 15)
        used("tv.danmaku.bili", 62)
        // This is the 20-minute system package. The expected text has only two categories: the
        // 62-minute package as 1 hour 2 minutes, then the 30-minute and 15-minute packages summed
        // to 45 minutes.
        used("com.android.settings", 20)

        val result = ctx.call("get_app_usage", "{}")

        assertTrue(result.success)
        assertEquals("用户今日手机使用情况：视频 1 小时 2 分钟, 社交 45 分钟", result.content)
    }
}
