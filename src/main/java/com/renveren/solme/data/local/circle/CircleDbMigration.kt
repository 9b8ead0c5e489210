/*
 * Imports circle data once from JSON in SharedPreferences into CircleDb. It also reads and writes
 * the old event queue, which stays in those preferences. ensureMigrated returns at once if the
 * flag is set. Otherwise it parses moments with their nested comments and likes, then
 * interactions, and writes them through the DAOs. The flag is set only after both steps finish, so
 * any exception leaves it unset and the whole import runs again on the next call.
 */
package com.renveren.solme.data.local.circle

import android.content.Context
import com.renveren.solme.data.model.CircleEvent
import com.renveren.solme.data.model.CircleInteraction
import com.renveren.solme.data.model.Moment
import com.renveren.solme.util.SolmeLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 朋友圈 SP 备份 → Room 单次迁移。
 *
 * 顺序：Moments → Interactions。成功后写入 KEY_MIGRATED 标记，不再重做；失败则下次启动重试。
 */
object CircleDbMigration {
    private const val TAG = "CircleDbMigration"
    private const val PREF_NAME = "solme_circle"
    private const val KEY_MOMENTS = "moments"
    private const val KEY_EVENTS = "recent_events"
    private const val KEY_INTERACTIONS = "circle_interactions"

    private const val KEY_MIGRATED = "migrated_to_room_v1"

    private val gson = Gson()

    /**
     * 触发迁移（幂等）。调用方可在任何 Dao 第一次访问前调用。
     */
    fun ensureMigrated(context: Context, db: CircleDb) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        if (sp.getBoolean(KEY_MIGRATED, false)) return

        // Counts moments and interactions only. For example, 2 moments with 3 comments each plus 1
        // interaction log 3.
        var migratedCount = 0

        try {
            // 1. 迁移朋友圈
            val momentsJson = sp.getString(KEY_MOMENTS, null)
            if (!momentsJson.isNullOrEmpty()) {
                val type = object : TypeToken<List<Moment>>() {}.type
                // Gson returns null for a JSON null literal, which is treated as an empty list.
                val moments: List<Moment> = gson.fromJson(momentsJson, type) ?: emptyList()
                for (m in moments) {
                    // Upsert lets a rerun after a partial failure overwrite moments that were
                    // already written instead of conflicting.
                    db.momentDao().upsert(m.toEntity())
                    if (m.comments.isNotEmpty()) {
                        db.commentDao().upsertAll(m.comments.map { it.toEntity(m.id) })
                    }
                    for (like in m.likes) db.likeDao().insert(like.toEntity(m.id))
                    migratedCount++
                }
            }

            // 2. 迁移互动通知
            val interactionsJson = sp.getString(KEY_INTERACTIONS, null)
            if (!interactionsJson.isNullOrEmpty()) {
                val type = object : TypeToken<List<CircleInteraction>>() {}.type
                val list: List<CircleInteraction> = gson.fromJson(interactionsJson, type) ?: emptyList()
                for (i in list) {
                    db.interactionDao().insert(i.toEntity())
                    migratedCount++
                }
            }

            // apply persists the flag asynchronously. The flag is reached only when neither
            // parsing nor any DAO write has thrown.
            sp.edit().putBoolean(KEY_MIGRATED, true).apply()
            SolmeLog.i(TAG, "Circle SP→Room migration done: $migratedCount rows imported")
        } catch (e: Exception) {
            // The failure is logged and swallowed, so callers cannot tell whether the import
            // happened.
            SolmeLog.e(TAG, "Circle SP→Room migration failed, will retry next launch", e)
        }
    }

    /**
     * 兼容旧接口：读 SP 中未消费的事件队列（迁移前/过渡期）
     */
    fun getLegacyEvents(context: Context): List<CircleEvent> {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key returns an empty list without parsing.
        val json = sp.getString(KEY_EVENTS, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<CircleEvent>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            // Malformed JSON yields an empty list, which callers see as no pending events.
            emptyList()
        }
    }

    fun saveLegacyEvents(context: Context, events: List<CircleEvent>) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Replaces the whole queue. An empty list stores an empty JSON array, not a missing key.
        sp.edit().putString(KEY_EVENTS, gson.toJson(events)).apply()
    }
}
