/*
 * Stores the settings and counters for automatic moments in one SharedPreferences file and drives
 * CircleWorker through WorkManager. Most settings are kept per conversation by suffixing a base
 * key with the conversation id, and an empty id selects the base key itself. Turning a
 * conversation on enqueues one unique periodic job. That job is cancelled only when no "enabled_"
 * key is true any more, while triggerInstant adds a separate one-time run aimed at a single
 * conversation. Last-moment and last-chat timestamps and daily moment counts live under
 * prefix-plus-id keys, and the counts are wiped lazily on the first read or increment of a new
 * calendar day.
 */
package com.renveren.solme.data.circle

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.renveren.solme.ui.settings.ChatSettingsManager
import com.renveren.solme.util.SolmeLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Holds no mutable state of its own: every value is read from and written to SharedPreferences, so
 * the worker and the settings screens see the same data.
 */
object CircleScheduler {

    private const val TAG = "CircleScheduler"
    private const val CIRCLE_WORK_NAME = "solme_circle_work"
    private const val PREF_NAME = "circle_scheduler"
    /**
     * Keys built from these three prefixes append the conversation id directly, with no
     * conditional underscore, so they never collide with the global settings keys. The count date
     * key itself also starts with the count prefix.
     */
    private const val KEY_DAILY_COUNT_PREFIX = "daily_count_"
    private const val KEY_DAILY_COUNT_DATE = "daily_count_date"
    private const val KEY_LAST_TIME_PREFIX = "last_circle_time_"
    private const val KEY_USER_LAST_CHAT_PREFIX = "user_last_chat_"

    // 基础 key（global fallback）
    private const val KEY_ENABLED = "enabled"
    private const val KEY_MIN_INTERVAL = "min_interval_min"
    private const val KEY_MAX_INTERVAL = "max_interval_min"
    private const val KEY_ALLOW_POST = "allow_post"
    private const val KEY_ALLOW_COMMENT = "allow_comment"
    private const val KEY_ALLOW_LIKE = "allow_like"
    private const val KEY_ALLOW_REPLY = "allow_reply"
    private const val KEY_SHOW_DEBUG = "show_debug"
    private const val KEY_DAILY_LIMIT = "daily_moment_limit"
    private const val KEY_BRACKET_STYLE_EFFECTS = "bracket_style_effects"
    private const val KEY_BRACKET_PAIRS = "bracket_pairs"
    private const val KEY_POST_PROBABILITY = "post_probability"
    private const val KEY_ACTIVE_TIME_START = "active_time_start"
    private const val KEY_ACTIVE_TIME_END = "active_time_end"
    private const val KEY_CONTEXT_MOMENTS = "context_moments"
    private const val KEY_NATURAL_MOMENT_WINDOW_HOURS = "natural_moment_window_hours"
    private const val KEY_NATURAL_COMMENT_WINDOW_HOURS = "natural_comment_window_hours"
    private const val KEY_CHAT_SUPPRESS_ENABLED = "chat_suppress_enabled"
    private const val KEY_CHAT_SUPPRESS_MINUTES = "chat_suppress_minutes"
    private const val KEY_CHAT_SUPPRESS_SCOPE_ALL = "chat_suppress_scope_all"

    // 默认值
    const val DEFAULT_MIN_INTERVAL = 120   // 2 小时
    const val DEFAULT_MAX_INTERVAL = 360   // 6 小时
    /**
     * A percentage; setPostProbability keeps stored values within 0..100.
     */
    const val DEFAULT_POST_PROBABILITY = 30
    /**
     * Hours of the day, inclusive at both ends in isWithinActiveTime, so 7 to 23 covers 07:00
     * through 23:59.
     */
    const val DEFAULT_ACTIVE_TIME_START = 7
    const val DEFAULT_ACTIVE_TIME_END = 23
    /**
     * setDailyMomentLimit clamps stored values to 0..20, so this default lies inside that range.
     */
    const val DEFAULT_DAILY_LIMIT = 3
    const val DEFAULT_CONTEXT_MOMENTS = 5
    const val DEFAULT_NATURAL_MOMENT_WINDOW_HOURS = 24
    const val DEFAULT_NATURAL_COMMENT_WINDOW_HOURS = 12
    const val DEFAULT_CHAT_SUPPRESS_ENABLED = true
    const val DEFAULT_CHAT_SUPPRESS_MINUTES = 30

    /**
     * The file is opened in private mode. Android caches the instance per name, so repeated calls
     * share one in-memory map.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /** 构建 per-conversation key，fallback 到 global key */
    private fun conversationKey(baseKey: String, conversationId: String): String {
        // For example, ("min_interval_min", "abc") gives "min_interval_min_abc", and
        // ("min_interval_min", "") gives "min_interval_min".
        return if (conversationId.isNotEmpty()) "${baseKey}_$conversationId" else baseKey
    }

    /**
     * 如果已开启则启动调度
     */
    fun start(context: Context) {
        // 检查任意会话是否开启了朋友圈（只看 "enabled_<id>"：CircleWorker 按会话读开关，全局 key 不起作用）
        if (!hasAnyEnabled(context)) return
        // Runs only after the enabled check passes; with no conversation enabled, start leaves any
        // existing job untouched.
        scheduleWork(context)
        SolmeLog.i(TAG, "CircleScheduler started (at least one conversation enabled)")
    }

    /**
     * 停止所有朋友圈调度
     */
    fun stop(context: Context) {
        // Cancels the unique periodic job by name. One-time requests from triggerInstant are not
        // unique work, so they are not cancelled here.
        WorkManager.getInstance(context).cancelUniqueWork(CIRCLE_WORK_NAME)
        SolmeLog.i(TAG, "CircleScheduler stopped")
    }

    /**
     * 提交 PeriodicWorkRequest，每 15 分钟检查一次
     */
    private fun scheduleWork(context: Context) {
        // Battery-not-low is explicitly not required, so checks keep running on low battery.
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(false)
            .build()

        // 15 minutes is the shortest period WorkManager accepts for periodic work. Each run only
        // checks, and the per-conversation intervals decide whether anything is generated.
        val workRequest = PeriodicWorkRequestBuilder<CircleWorker>(
            15, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        // KEEP leaves an already enqueued job and its timing in place, so calling this repeatedly
        // from start or setEnabled never restarts the cycle.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            CIRCLE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }

    /**
     * 立刻触发一次朋友圈生成
     * @param conversationId 只触发该会话的朋友圈
     */
    fun triggerInstant(context: Context, conversationId: String) {
        // Passes a force flag and the target id to CircleWorker as input data; the periodic
        // request carries no input data.
        val inputData = Data.Builder()
            .put("force_generate", true)
            .put("target_conversation_id", conversationId)
            .build()

        val workRequest = OneTimeWorkRequestBuilder<CircleWorker>()
            .setInputData(inputData)
            .build()

        // A plain enqueue, not unique work, so each call adds another one-time run even if one is
        // still pending.
        WorkManager.getInstance(context).enqueue(workRequest)
        SolmeLog.i(TAG, "Instant circle check triggered (conversationId=$conversationId)")
    }

    // --- 配置读写（均支持 per-conversation）---

    fun isEnabled(context: Context, conversationId: String = ""): Boolean {
        val key = conversationKey(KEY_ENABLED, conversationId)
        return getPrefs(context).getBoolean(key, false)
    }

    fun setEnabled(context: Context, enabled: Boolean, conversationId: String = "") {
        val key = conversationKey(KEY_ENABLED, conversationId)
        getPrefs(context).edit().putBoolean(key, enabled).apply()
        // Enabling always schedules, relying on KEEP to make this harmless when the job already
        // exists.
        if (enabled) {
            scheduleWork(context)
        }
        // 任意一个会话开启了就保持运行，全部关闭才停止
        if (!enabled && !hasAnyEnabled(context)) {
            stop(context)
        }
    }

    private fun hasAnyEnabled(context: Context): Boolean {
        // Scans every stored entry. Only keys with the "enabled_" prefix whose value is exactly
        // true count, so a stored false or the bare "enabled" key never keeps the job alive.
        val all = getPrefs(context).all
        return all.any { (key, value) ->
            key.startsWith("enabled_") && value == true
        }
    }

    fun getMinInterval(context: Context, conversationId: String = ""): Int {
        // When a conversation has no value of its own, the default constant is returned, not the
        // value stored under the global key; the same holds for every per-conversation getter
        // below.
        val key = conversationKey(KEY_MIN_INTERVAL, conversationId)
        return getPrefs(context).getInt(key, DEFAULT_MIN_INTERVAL)
    }

    fun getMaxInterval(context: Context, conversationId: String = ""): Int {
        val key = conversationKey(KEY_MAX_INTERVAL, conversationId)
        return getPrefs(context).getInt(key, DEFAULT_MAX_INTERVAL)
    }

    fun setInterval(context: Context, min: Int, max: Int, conversationId: String = "") {
        // The minimum is at least 1 and the maximum never falls below it. For example, (0, -5)
        // stores 1 and 1, and (200, 100) stores 200 and 200.
        val safeMin = min.coerceAtLeast(1)
        val safeMax = max.coerceAtLeast(safeMin)
        getPrefs(context).edit().apply {
            putInt(conversationKey(KEY_MIN_INTERVAL, conversationId), safeMin)
            putInt(conversationKey(KEY_MAX_INTERVAL, conversationId), safeMax)
            apply()
        }
    }

    fun getLastCircleTime(context: Context, conversationId: String): Long {
        // Returns 0 when nothing was recorded for this conversation.
        return getPrefs(context).getLong(KEY_LAST_TIME_PREFIX + conversationId, 0L)
    }

    fun setLastCircleTime(context: Context, conversationId: String, time: Long) {
        getPrefs(context).edit().putLong(KEY_LAST_TIME_PREFIX + conversationId, time).apply()
    }

    fun getPostProbability(context: Context, conversationId: String = ""): Int {
        val key = conversationKey(KEY_POST_PROBABILITY, conversationId)
        return getPrefs(context).getInt(key, DEFAULT_POST_PROBABILITY)
    }

    fun setPostProbability(context: Context, probability: Int, conversationId: String = "") {
        // For example, 150 stores 100 and -3 stores 0.
        val clamped = probability.coerceIn(0, 100)
        getPrefs(context).edit().putInt(conversationKey(KEY_POST_PROBABILITY, conversationId), clamped).apply()
    }

    fun getActiveTimeStart(context: Context, conversationId: String = ""): Int {
        val key = conversationKey(KEY_ACTIVE_TIME_START, conversationId)
        return getPrefs(context).getInt(key, DEFAULT_ACTIVE_TIME_START)
    }

    fun getActiveTimeEnd(context: Context, conversationId: String = ""): Int {
        val key = conversationKey(KEY_ACTIVE_TIME_END, conversationId)
        return getPrefs(context).getInt(key, DEFAULT_ACTIVE_TIME_END)
    }

    fun setActiveTimeRange(context: Context, start: Int, end: Int, conversationId: String = "") {
        // Both hours are clamped independently and their order is not enforced, because start
        // greater than end is a valid overnight window.
        val s = start.coerceIn(0, 23)
        val e = end.coerceIn(0, 23)
        getPrefs(context).edit().apply {
            putInt(conversationKey(KEY_ACTIVE_TIME_START, conversationId), s)
            putInt(conversationKey(KEY_ACTIVE_TIME_END, conversationId), e)
            apply()
        }
    }

    fun isWithinActiveTime(context: Context, conversationId: String = ""): Boolean {
        val start = getActiveTimeStart(context, conversationId)
        val end = getActiveTimeEnd(context, conversationId)
        val currentHour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // For example, start 7 and end 23 allow hours 7 through 23. Equal values allow only that
        // single hour.
        return if (start <= end) {
            currentHour in start..end
        } else {
            // Wrapped window: start 22 and end 6 allow hours 22, 23 and 0 through 6, and reject 7
            // through 21.
            currentHour >= start || currentHour <= end
        }
    }

    // --- 行为开关 ---

    fun isAllowPost(context: Context, conversationId: String = ""): Boolean {
        val key = conversationKey(KEY_ALLOW_POST, conversationId)
        // All four behaviour switches default to true when unset, while the debug switch defaults
        // to false.
        return getPrefs(context).getBoolean(key, true)
    }

    fun setAllowPost(context: Context, enabled: Boolean, conversationId: String = "") {
        getPrefs(context).edit().putBoolean(conversationKey(KEY_ALLOW_POST, conversationId), enabled).apply()
    }

    fun isAllowComment(context: Context, conversationId: String = ""): Boolean {
        val key = conversationKey(KEY_ALLOW_COMMENT, conversationId)
        return getPrefs(context).getBoolean(key, true)
    }

    fun setAllowComment(context: Context, enabled: Boolean, conversationId: String = "") {
        getPrefs(context).edit().putBoolean(conversationKey(KEY_ALLOW_COMMENT, conversationId), enabled).apply()
    }

    fun isAllowLike(context: Context, conversationId: String = ""): Boolean {
        val key = conversationKey(KEY_ALLOW_LIKE, conversationId)
        return getPrefs(context).getBoolean(key, true)
    }

    fun setAllowLike(context: Context, enabled: Boolean, conversationId: String = "") {
        getPrefs(context).edit().putBoolean(conversationKey(KEY_ALLOW_LIKE, conversationId), enabled).apply()
    }

    fun isAllowReply(context: Context, conversationId: String = ""): Boolean {
        val key = conversationKey(KEY_ALLOW_REPLY, conversationId)
        return getPrefs(context).getBoolean(key, true)
    }

    fun setAllowReply(context: Context, enabled: Boolean, conversationId: String = "") {
        getPrefs(context).edit().putBoolean(conversationKey(KEY_ALLOW_REPLY, conversationId), enabled).apply()
    }

    fun isShowDebug(context: Context, conversationId: String = ""): Boolean {
        val key = conversationKey(KEY_SHOW_DEBUG, conversationId)
        return getPrefs(context).getBoolean(key, false)
    }

    fun setShowDebug(context: Context, enabled: Boolean, conversationId: String = "") {
        val key = conversationKey(KEY_SHOW_DEBUG, conversationId)
        getPrefs(context).edit().putBoolean(key, enabled).apply()
    }

    // --- 每日动态上限 ---

    fun getDailyMomentLimit(context: Context, conversationId: String = ""): Int {
        val key = conversationKey(KEY_DAILY_LIMIT, conversationId)
        return getPrefs(context).getInt(key, DEFAULT_DAILY_LIMIT)
    }

    fun setDailyMomentLimit(context: Context, limit: Int, conversationId: String = "") {
        // Limits outside 0..20 are clamped, so 0 is possible and 25 stores 20.
        getPrefs(context).edit().putInt(conversationKey(KEY_DAILY_LIMIT, conversationId), limit.coerceIn(0, 20)).apply()
    }

    // --- 括号风格设置 ---

    // The chat's bracket settings (ChatSettingsManager, per conversation) are the one copy; the
    // circle shows moments with the same style.
    fun getBracketStyleEffects(context: Context, conversationId: String = ""): Int {
        // Only the low four bits of the chat's bracket mode are exposed, and the setter writes
        // back the same masked bits.
        return ChatSettingsManager.getBracketStyleMode(context, conversationId) and 0x0F
    }

    fun setBracketStyleEffects(context: Context, effects: Int, conversationId: String = "") {
        ChatSettingsManager.setBracketStyleMode(context, conversationId, effects and 0x0F)
    }

    fun getBracketPairs(context: Context, conversationId: String = ""): String {
        // Pass-throughs to ChatSettingsManager, so changing pairs here also changes them for the
        // chat of that conversation.
        return ChatSettingsManager.getBracketPairs(context, conversationId)
    }

    fun setBracketPairs(context: Context, pairs: String, conversationId: String = "") {
        ChatSettingsManager.setBracketPairs(context, conversationId, pairs)
    }

    // --- 上下文注入上限 ---

    fun getContextMoments(context: Context, conversationId: String = ""): Int {
        return getPrefs(context).getInt(conversationKey(KEY_CONTEXT_MOMENTS, conversationId), DEFAULT_CONTEXT_MOMENTS)
    }

    fun setContextMoments(context: Context, count: Int, conversationId: String = "") {
        // Counts are clamped to 1..50, so at least one moment is always requested.
        getPrefs(context).edit().putInt(conversationKey(KEY_CONTEXT_MOMENTS, conversationId), count.coerceIn(1, 50)).apply()
    }

    // --- 动态与评论时间窗（小时）---

    fun getNaturalMomentWindowHours(context: Context, conversationId: String = ""): Int {
        return getPrefs(context).getInt(conversationKey(KEY_NATURAL_MOMENT_WINDOW_HOURS, conversationId), DEFAULT_NATURAL_MOMENT_WINDOW_HOURS)
    }

    fun setNaturalMomentWindowHours(context: Context, hours: Int, conversationId: String = "") {
        // Both window setters clamp to 1..168 hours, that is, up to seven days.
        getPrefs(context).edit().putInt(conversationKey(KEY_NATURAL_MOMENT_WINDOW_HOURS, conversationId), hours.coerceIn(1, 168)).apply()
    }

    fun getNaturalCommentWindowHours(context: Context, conversationId: String = ""): Int {
        return getPrefs(context).getInt(conversationKey(KEY_NATURAL_COMMENT_WINDOW_HOURS, conversationId), DEFAULT_NATURAL_COMMENT_WINDOW_HOURS)
    }

    fun setNaturalCommentWindowHours(context: Context, hours: Int, conversationId: String = "") {
        getPrefs(context).edit().putInt(conversationKey(KEY_NATURAL_COMMENT_WINDOW_HOURS, conversationId), hours.coerceIn(1, 168)).apply()
    }

    // --- 聊天后抑制 ---

    fun isChatSuppressEnabled(context: Context, conversationId: String = ""): Boolean {
        return getPrefs(context).getBoolean(conversationKey(KEY_CHAT_SUPPRESS_ENABLED, conversationId), DEFAULT_CHAT_SUPPRESS_ENABLED)
    }

    fun setChatSuppressEnabled(context: Context, enabled: Boolean, conversationId: String = "") {
        getPrefs(context).edit().putBoolean(conversationKey(KEY_CHAT_SUPPRESS_ENABLED, conversationId), enabled).apply()
    }

    fun getChatSuppressMinutes(context: Context, conversationId: String = ""): Int {
        return getPrefs(context).getInt(conversationKey(KEY_CHAT_SUPPRESS_MINUTES, conversationId), DEFAULT_CHAT_SUPPRESS_MINUTES)
    }

    fun setChatSuppressMinutes(context: Context, minutes: Int, conversationId: String = "") {
        // Clamped to 0..180. A stored 0 disables suppression in isChatSuppressed even when the
        // enable switch is on.
        getPrefs(context).edit().putInt(conversationKey(KEY_CHAT_SUPPRESS_MINUTES, conversationId), minutes.coerceIn(0, 180)).apply()
    }

    /** false: 仅抑制评论互动；true: 抑制所有自主互动（含普通点赞） */
    fun isChatSuppressAllInteractions(context: Context, conversationId: String = ""): Boolean {
        return getPrefs(context).getBoolean(conversationKey(KEY_CHAT_SUPPRESS_SCOPE_ALL, conversationId), false)
    }

    fun setChatSuppressAllInteractions(context: Context, all: Boolean, conversationId: String = "") {
        getPrefs(context).edit().putBoolean(conversationKey(KEY_CHAT_SUPPRESS_SCOPE_ALL, conversationId), all).apply()
    }

    fun recordUserChat(context: Context, conversationId: String) {
        // Stores wall-clock milliseconds, which isChatSuppressed compares against its now
        // parameter.
        getPrefs(context).edit().putLong(KEY_USER_LAST_CHAT_PREFIX + conversationId, System.currentTimeMillis()).apply()
    }

    fun getUserLastChatTime(context: Context, conversationId: String): Long {
        return getPrefs(context).getLong(KEY_USER_LAST_CHAT_PREFIX + conversationId, 0L)
    }

    /** 最近一次用户聊天距 now 不足抑制分钟数时返回 true */
    fun isChatSuppressed(context: Context, conversationId: String, now: Long = System.currentTimeMillis()): Boolean {
        // Suppression needs the switch on, a positive minute count and a recorded chat; a missing
        // chat time reads as 0 and returns false.
        if (!isChatSuppressEnabled(context, conversationId)) return false
        val minutes = getChatSuppressMinutes(context, conversationId)
        if (minutes <= 0) return false
        val lastChatAt = getUserLastChatTime(context, conversationId)
        if (lastChatAt <= 0L) return false
        // With 30 minutes the limit is 1,800,000 ms. A chat 10 minutes ago (600,000 ms)
        // suppresses, while one exactly 30 minutes ago does not, because the comparison is strict.
        return now - lastChatAt < minutes * 60_000L
    }

    // --- 当日动态计数（每日重置）---

    fun getTodayMomentCount(context: Context, conversationId: String): Int {
        // Resets first, so a count left over from an earlier day reads as 0.
        resetDailyCountIfNeeded(context)
        return getPrefs(context).getInt(KEY_DAILY_COUNT_PREFIX + conversationId, 0)
    }

    fun incrementTodayMomentCount(context: Context, conversationId: String) {
        resetDailyCountIfNeeded(context)
        val key = KEY_DAILY_COUNT_PREFIX + conversationId
        // The count is read and then written as two separate steps on the in-memory map.
        val current = getPrefs(context).getInt(key, 0)
        getPrefs(context).edit().putInt(key, current + 1).apply()
    }

    /**
     * 每天重置所有计数（跨天时清空）
     */
    private fun resetDailyCountIfNeeded(context: Context) {
        // Uses the device's local date, so the day boundary follows the device time zone.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // On the first call nothing is saved, the empty string never equals today, and the reset
        // path runs.
        val savedDate = getPrefs(context).getString(KEY_DAILY_COUNT_DATE, "")
        if (savedDate != today) {
            val editor = getPrefs(context).edit()
            // 清除所有 daily_count_ 开头的 key
            val allKeys = getPrefs(context).all.keys.filter { it.startsWith(KEY_DAILY_COUNT_PREFIX) }
            allKeys.forEach { editor.remove(it) }
            // 保存当天日期
            editor.putString(KEY_DAILY_COUNT_DATE, today)
            editor.apply()
        }
    }
}
