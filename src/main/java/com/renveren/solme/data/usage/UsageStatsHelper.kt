package com.renveren.solme.data.usage

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import com.renveren.solme.agent.tools.AppUsageTool
import java.util.Calendar

/**
 * 读取系统的应用使用统计（UsageStatsManager），按隐私级别整理成给 TA 看的一句话。
 */
object UsageStatsHelper {

    /**
     * OFF：不提供；CATEGORY：只按应用类别汇总；DETAILED：列出具体应用名。
     * 按名字存储（见 AppUsageTool.getPrivacyLevel）。
     */
    enum class PrivacyLevel { OFF, CATEGORY, DETAILED }

    /** 用户是否在系统设置里授予了「使用情况访问权限」。 */
    fun hasPermission(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * 今日（本地时间零点起）的前台使用时长，按 [level] 列出应用名或按类别汇总，时长从长到短，
     * 再按 AppUsageTool 的范围设置取舍，用 ", " 连接。没有记录时返回空字符串。
     */
    fun getTodayUsageSummary(context: Context, level: PrivacyLevel): String {
        if (level == PrivacyLevel.OFF) return ""
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val startOfDay = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val now = System.currentTimeMillis()

        // 系统应用（桌面、设置等）不计入
        val perApp = usm.queryAndAggregateUsageStats(startOfDay, now)
            .filter { (pkg, stats) -> stats.totalTimeInForeground > 0 && !AppCategoryMapper.isSystemApp(pkg) }
            .mapValues { it.value.totalTimeInForeground }

        val entries = when (level) {
            PrivacyLevel.CATEGORY -> perApp.entries
                .groupBy { AppCategoryMapper.getCategory(it.key) }
                .map { (category, apps) ->
                    context.getString(AppCategoryMapper.categoryDisplayNameRes(category)) to apps.sumOf { it.value }
                }
            else -> perApp.map { (pkg, millis) -> appLabel(context, pkg) to millis }
        }.sortedByDescending { it.second }

        val shown = when (AppUsageTool.getRangeMode(context)) {
            AppUsageTool.RangeMode.ALL -> entries
            AppUsageTool.RangeMode.TOP_N -> entries.take(AppUsageTool.getTopN(context))
            AppUsageTool.RangeMode.MIN_DURATION -> {
                val minMillis = AppUsageTool.getMinMinutes(context) * 60_000L
                entries.filter { it.second >= minMillis }
            }
        }
        return shown.joinToString(", ") { (name, millis) ->
            "$name ${AppUsageTracker.formatDuration(context, millis)}"
        }
    }

    private fun appLabel(context: Context, packageName: String): String {
        val pm = context.packageManager
        return try {
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            packageName
        }
    }
}
