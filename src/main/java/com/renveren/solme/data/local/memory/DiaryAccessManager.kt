/*
 * Keeps a time-limited diary viewing grant for each conversation in its own SharedPreferences
 * file. Each file holds three keys: an expiry timestamp, a grant-all flag and a set of date
 * strings. grant and grantMs write a grant, grantDurationOnly extends it, and revokeDates and
 * revokeAll shrink or clear it, while the other public methods read it. Every reader treats a
 * missing or zero expiry, or a current time past it, as no access. Expired data therefore stays on
 * disk but is ignored.
 */
package com.renveren.solme.data.local.memory

import android.content.Context
import android.content.SharedPreferences

import com.renveren.solme.util.SolmeLog

/**
 * 日记访问权限管理器 — 主动查日记的时效性授权系统。
 *
 * 用户选择可 AI 查看的日记并设置有效期；
 * 查看日记时校验授权是否在有效期内。
 *
 * 每个会话独立拥有自己的授权记录，支持更新内容与刷新有效期。
 */
object DiaryAccessManager {

    private const val TAG = "DiaryAccess"
    private const val PREFS_PREFIX = "diary_access_"
    /**
     * Zero or absent means no grant; a grant is live while the current time is at or before this
     * value.
     */
    private const val KEY_EXPIRE_AT = "expire_at"
    private const val KEY_DATES = "granted_dates"
    private const val KEY_GRANT_ALL = "grant_all"

    /**
     * 授予日记查看权限。
     *
     * @param context Android Context
     * @param conversationId 目标会话 ID
     * @param dates 要授权查看的日记日期列表
     * @param durationMinutes 有效期（分钟）
     * @param append 是否追加到已有授权（false=替换）
     * @return 成功描述
     */
    fun grant(
        context: Context,
        conversationId: String,
        dates: List<String>,
        durationMinutes: Int,
        append: Boolean = false
    ): String {
        // Negative minutes become zero, which grantMs then raises to its one-second minimum; 5
        // minutes becomes 300000 ms.
        return grantMs(context, conversationId, dates, durationMinutes.coerceAtLeast(0) * 60_000L, append)
    }

    /**
     * 授予日记查看权限（毫秒精度）。
     *
     * @param durationMs 有效期（毫秒），最小 1000ms
     */
    fun grantMs(
        context: Context,
        conversationId: String,
        dates: List<String>,
        durationMs: Long,
        append: Boolean = false
    ): String {
        val prefs = getPrefs(context, conversationId)
        val now = System.currentTimeMillis()
        // Durations below one second are raised to 1000 ms, so a new grant is live for at least a
        // second.
        val expireAt = now + durationMs.coerceAtLeast(1000L)

        // Old dates and the grant-all flag carry over only from an unexpired grant, so an expired
        // grant contributes nothing to an append.
        val activeExpire = prefs.getLong(KEY_EXPIRE_AT, 0L)
        val wasActive = activeExpire > 0L && now <= activeExpire
        val wasGrantAll = wasActive && prefs.getBoolean(KEY_GRANT_ALL, false)
        val oldDates = if (wasActive) {
            prefs.getStringSet(KEY_DATES, emptySet()) ?: emptySet()
        } else {
            emptySet()
        }

        // An empty date list means all diaries in both modes. Appending to a live grant-all keeps
        // grant-all; otherwise appending merges with the live dates and replacing keeps only the
        // new ones. E.g. live {a,b} appended with [b,c] gives {a,b,c}.
        val (grantAll, dateSet) = if (append) {
            when {
                dates.isEmpty() -> true to emptySet()
                wasGrantAll -> true to emptySet()
                else -> false to (oldDates + dates)
            }
        } else {
            if (dates.isEmpty()) {
                true to emptySet()
            } else {
                false to dates.toSet()
            }
        }

        // The expiry restarts from now even when appending; apply writes the change
        // asynchronously.
        prefs.edit()
            .putBoolean(KEY_GRANT_ALL, grantAll)
            .putStringSet(KEY_DATES, dateSet)
            .putLong(KEY_EXPIRE_AT, expireAt)
            .apply()

        SolmeLog.d(TAG, "grant: conversation=$conversationId all=$grantAll dates=${dateSet.size} append=$append durationMs=$durationMs")
        return if (grantAll) {
            "全部日记，有效期 ${formatDuration(durationMs)}"
        } else {
            "${dateSet.size} 篇日记，有效期 ${formatDuration(durationMs)}"
        }
    }

    /**
     * 只续期有效期，不修改已授权的日期集合。
     * 如果当前没有有效授权，返回 null。
     *
     * @return 授权描述字符串，或 null 表示无有效授权
     */
    fun grantDurationOnly(context: Context, conversationId: String, durationMs: Long): String? {
        val prefs = getPrefs(context, conversationId)
        val expireAt = prefs.getLong(KEY_EXPIRE_AT, 0L)
        val now = System.currentTimeMillis()
        // An expired or absent grant is not revived, and the stored flag and dates are left
        // untouched.
        if (expireAt == 0L || now > expireAt) return null
        val newExpireAt = now + durationMs.coerceAtLeast(1000L)
        prefs.edit()
            .putLong(KEY_EXPIRE_AT, newExpireAt)
            .apply()
        SolmeLog.d(TAG, "grantDurationOnly: conversation=$conversationId durationMs=$durationMs")
        val grantAll = prefs.getBoolean(KEY_GRANT_ALL, false)
        val dateSet = prefs.getStringSet(KEY_DATES, emptySet()) ?: emptySet()
        return if (grantAll) {
            "全部日记，有效期 ${formatDuration(durationMs)}"
        } else {
            "${dateSet.size} 篇日记，有效期 ${formatDuration(durationMs)}"
        }
    }

    /**
     * 撤销指定日期的查看权限。
     *
     * 撤销只移除部分日期，不改变已有有效期；全部日期都被撤销时清除整个授权。
     *
     * @return 撤销说明；无法撤销时返回原因
     */
    fun revokeDates(context: Context, conversationId: String, dates: List<String>): String {
        val prefs = getPrefs(context, conversationId)
        val expireAt = prefs.getLong(KEY_EXPIRE_AT, 0L)
        if (expireAt == 0L || System.currentTimeMillis() > expireAt) {
            return "当前没有有效的日记授权，无需锁定"
        }
        // A grant-all cannot be narrowed to exclude single dates, so this returns without changing
        // anything.
        if (prefs.getBoolean(KEY_GRANT_ALL, false)) {
            return "当前授权的是全部日记，无法单独锁定某一篇"
        }
        val oldDates = prefs.getStringSet(KEY_DATES, emptySet()) ?: emptySet()
        if (oldDates.isEmpty()) return "当前没有已授权可锁定的日记"
        val removeDates = dates.toSet()
        // Set difference drops only dates that were granted; e.g. {a,b} minus {b} leaves {a}.
        val newDates = oldDates - removeDates
        // Removing the last date clears all three keys instead of storing an empty set with a live
        // expiry.
        if (newDates.isEmpty()) {
            revokeAll(context, conversationId)
            SolmeLog.d(TAG, "revokeDates: conversation=$conversationId all locked, revoked=${removeDates.size}")
            return "已锁定 ${removeDates.size} 篇，现在所有日记都不可看了"
        }
        prefs.edit()
            .putStringSet(KEY_DATES, newDates)
            .apply()
        SolmeLog.d(TAG, "revokeDates: conversation=$conversationId revoked=${removeDates.size} remaining=${newDates.size}")
        return "已锁定 ${removeDates.size} 篇，剩余 ${newDates.size} 篇可看"
    }

    /**
     * 检查指定日期是否在有效授权中。
     */
    fun isGranted(context: Context, conversationId: String, dateKey: String): Boolean {
        val prefs = getPrefs(context, conversationId)
        val expireAt = prefs.getLong(KEY_EXPIRE_AT, 0L)
        if (expireAt == 0L || System.currentTimeMillis() > expireAt) return false
        // Grant-all admits any date key without consulting the stored set.
        if (prefs.getBoolean(KEY_GRANT_ALL, false)) return true
        val dates = prefs.getStringSet(KEY_DATES, emptySet()) ?: emptySet()
        return dateKey in dates
    }

    /**
     * 检查是否有任意有效的日记授权。
     */
    fun hasAnyAccess(context: Context, conversationId: String): Boolean {
        val prefs = getPrefs(context, conversationId)
        val expireAt = prefs.getLong(KEY_EXPIRE_AT, 0L)
        // Only the expiry is checked, so a live grant-all or a live date grant both count.
        return expireAt > 0L && System.currentTimeMillis() <= expireAt
    }

    /**
     * 获取授权过期时间戳。
     * @return 过期时间（ms），0 表示无有效授权
     */
    fun getExpireAt(context: Context, conversationId: String): Long {
        val prefs = getPrefs(context, conversationId)
        val expireAt = prefs.getLong(KEY_EXPIRE_AT, 0L)
        // Expired timestamps are returned as 0, the same value as no grant at all.
        return if (expireAt > 0L && System.currentTimeMillis() <= expireAt) expireAt else 0L
    }

    /**
     * 撤销所有日记授权。
     */
    fun revokeAll(context: Context, conversationId: String) {
        getPrefs(context, conversationId).edit()
            .remove(KEY_DATES)
            .remove(KEY_GRANT_ALL)
            .remove(KEY_EXPIRE_AT)
            .apply()
    }

    private fun formatDuration(durationMs: Long): String {
        // Durations become whole seconds rounded down, at least one; 90000 ms shows "1 分钟" and 500
        // ms shows "1 秒".
        val secs = (durationMs / 1000L).coerceAtLeast(1L)
        return if (secs >= 60) {
            val mins = secs / 60L
            "$mins 分钟"
        } else {
            "$secs 秒"
        }
    }

    private fun getPrefs(context: Context, conversationId: String): SharedPreferences {
        // Blank conversation IDs share one file with the global suffix; any other ID gets a file
        // of its own.
        val name = if (conversationId.isBlank()) {
            PREFS_PREFIX + "global"
        } else {
            PREFS_PREFIX + conversationId
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
