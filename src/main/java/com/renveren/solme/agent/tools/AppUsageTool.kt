/*
 * Provides a no-argument agent tool that reports today's phone usage, and keeps the usage-privacy
 * settings in a private SharedPreferences file. execute reads the privacy level, then checks
 * usage-access permission, and only then asks UsageStatsHelper for a summary scoped by that level.
 * Each early exit still returns a success result carrying a plain-text explanation. Enum settings
 * are stored by name and integers directly, and every getter falls back to a default when nothing
 * usable is stored.
 */
package com.renveren.solme.agent.tools

import android.content.Context
import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolResult
import com.renveren.solme.data.usage.UsageStatsHelper

/**
 * 应用使用统计 Tool — 查询用户手机使用情况。
 */
object AppUsageTool : Tool {

    override val name = "get_app_usage"

    override val description = "获取用户今日的手机使用情况，包括各类应用的使用时长。" +
        "可用于了解用户当前的行为状态和日常习惯。无需参数，直接调用即可。"

    override val parameters = mapOf(
        "type" to "object",
        "properties" to emptyMap<String, Any>()
    )

    /**
     * Order matters here. OFF is checked before permission, so a user who turned the feature off
     * gets that message even without access granted. Every outcome is a success, so the model
     * always receives readable text rather than an error.
     */
    override suspend fun execute(arguments: String, context: ToolContext): ToolResult {
        val level = getPrivacyLevel(context.appContext)
        if (level == UsageStatsHelper.PrivacyLevel.OFF) {
            return ToolResult.success("用户已关闭使用情况查询功能。")
        }
        if (!UsageStatsHelper.hasPermission(context.appContext)) {
            return ToolResult.success("用户尚未授予使用情况访问权限，无法查询。")
        }
        val summary = UsageStatsHelper.getTodayUsageSummary(context.appContext, level)
        // A blank summary, such as when nothing has been used yet today, becomes a fixed message
        // instead of an empty prefixed sentence.
        if (summary.isBlank()) {
            return ToolResult.success("今日暂无使用记录。")
        }
        return ToolResult.success("用户今日手机使用情况：$summary")
    }

    /**
     * The stored string is the enum name, not an ordinal. A missing key or a name that matches no
     * entry yields CATEGORY.
     */
    fun getPrivacyLevel(context: Context): UsageStatsHelper.PrivacyLevel {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ordinal = prefs.getString(KEY_LEVEL, UsageStatsHelper.PrivacyLevel.CATEGORY.name)
        return UsageStatsHelper.PrivacyLevel.entries.find { it.name == ordinal }
            ?: UsageStatsHelper.PrivacyLevel.CATEGORY
    }

    fun setPrivacyLevel(context: Context, level: UsageStatsHelper.PrivacyLevel) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putString(KEY_LEVEL, level.name).apply()
    }

    fun getRangeMode(context: Context): RangeMode {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val name = prefs.getString(KEY_RANGE_MODE, RangeMode.TOP_N.name)
        return RangeMode.entries.find { it.name == name } ?: RangeMode.TOP_N
    }

    fun setRangeMode(context: Context, mode: RangeMode) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_RANGE_MODE, mode.name).apply()
    }

    fun getTopN(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Unset means 10. No bounds are enforced on read or write, so zero or negative values pass
        // through unchanged.
        return prefs.getInt(KEY_RANGE_TOP_N, 10)
    }

    fun setTopN(context: Context, n: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putInt(KEY_RANGE_TOP_N, n).apply()
    }

    fun getMinMinutes(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_RANGE_MIN_MINUTES, 1)
    }

    fun setMinMinutes(context: Context, minutes: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putInt(KEY_RANGE_MIN_MINUTES, minutes).apply()
    }

    private const val PREFS_NAME = "usage_privacy"
    private const val KEY_LEVEL = "usage_privacy_level"
    private const val KEY_RANGE_MODE = "usage_range_mode"
    private const val KEY_RANGE_TOP_N = "usage_range_top_n"
    private const val KEY_RANGE_MIN_MINUTES = "usage_range_min_minutes"

    /**
     * Persisted by name through setRangeMode. An unknown stored name reads back as TOP_N.
     */
    enum class RangeMode {
        ALL,
        TOP_N,
        MIN_DURATION
    }
}
