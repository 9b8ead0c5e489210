/*
 * Remembers which message IDs have already played their animation, using an in-memory set mirrored
 * to a string set in SharedPreferences so the record survives restarts. init loads the saved IDs
 * once; without it, lookups and marks only log a warning, prefs stays null and persist stores
 * nothing. New IDs reach disk at most once per 5 seconds, and the set is cut back to 8,000 IDs
 * once it grows past 20,000.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import android.content.SharedPreferences
import com.renveren.solme.util.SolmeLog

object AnimatedMessageTracker {
    private const val TAG = "AnimMsgTracker"
    private const val PREFS_NAME = "animated_message_tracker"
    private const val KEY_IDS = "animated_ids"
    private const val MAX_SIZE = 20_000
    private const val KEEP_LATEST = 8_000
    private const val PERSIST_DEBOUNCE_MS = 5_000L

    private var initialized = false
    private var prefs: SharedPreferences? = null
    private var persistDebounceAt = 0L

    private val animatedIds = mutableSetOf<String>()

    fun init(context: Context) {
        // The flag is set before loading, so a failed load is not retried.
        if (initialized) return
        initialized = true
        try {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val saved = prefs?.getStringSet(KEY_IDS, emptySet()) ?: emptySet()
            animatedIds.addAll(saved)
            SolmeLog.d(TAG, "Loaded ${animatedIds.size} animated message IDs from prefs")
        } catch (e: Exception) {
            SolmeLog.e(TAG, "Failed to load animated IDs", e)
        }
    }

    fun hasAnimated(messageId: String): Boolean {
        ensureInit()
        return messageId in animatedIds
    }

    fun markAnimated(messageId: String) {
        ensureInit()
        if (animatedIds.add(messageId)) {
            val now = System.currentTimeMillis()
            // persistDebounceAt starts at 0, so the first mark persists at once; a mark 2 s later
            // stays only in memory until a later mark at least 5 s after the last write.
            if (now - persistDebounceAt >= PERSIST_DEBOUNCE_MS) {
                persist()
                persistDebounceAt = now
            }
            if (animatedIds.size > MAX_SIZE) {
                // Keep only the most recently inserted IDs
                val ordered = animatedIds.toList()
                // mutableSetOf keeps insertion order; at 20,001 IDs the start index is 12,001, so
                // indices 12,001 to 20,000 remain, which is 8,000 IDs.
                val keep = ordered.subList((ordered.size - KEEP_LATEST).coerceAtLeast(0), ordered.size).toSet()
                animatedIds.clear()
                animatedIds.addAll(keep)
                persist()
                persistDebounceAt = System.currentTimeMillis()
            }
        }
    }

    private fun ensureInit() {
        if (!initialized) {
            SolmeLog.w(TAG, "AnimatedMessageTracker not initialized, animatedIds will be empty")
        }
    }

    private fun persist() {
        try {
            // A copy is handed over, so later changes to animatedIds do not alter the stored
            // value.
            prefs?.edit()?.putStringSet(KEY_IDS, animatedIds.toSet())?.apply()
        } catch (e: Exception) {
            SolmeLog.e(TAG, "Failed to persist animated IDs", e)
        }
    }
}
