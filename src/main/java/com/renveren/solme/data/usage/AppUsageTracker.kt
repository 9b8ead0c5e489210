/*
 * Accumulates how long the app is in the foreground and how long each conversation is actively
 * used, storing milliseconds in SharedPreferences under keys that carry the local date. Foreground
 * time is flushed every 30 seconds by a main-looper Handler and again on background;
 * lastAppSaveTime marks how much has been stored, and the readers add the unsaved part after it.
 * Chat time counts only once onChatStart has been followed by onChatActivity, and a session's span
 * is saved either on onChatStop or when the repeating idle check finds five minutes without
 * activity. init must run first: until then prefs and handler are null, so writes are dropped and
 * no timer posts.
 */
package com.renveren.solme.data.usage

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.renveren.solme.R
import com.renveren.solme.util.SolmeLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppUsageTracker {

    private const val TAG = "AppUsageTracker"
    private const val PREFS_NAME = "app_usage_tracker"
    private const val KEY_APP_PREFIX = "app_usage_"
    private const val KEY_CHAT_PREFIX = "chat_usage_"
    private const val KEY_CHAT_TOTAL_PREFIX = "chat_usage_total_"

    /**
     * Used both as the idle threshold and as the check delay; since every activity reschedules the
     * check, it fires five minutes after the last activity and finds the threshold met.
     */
    private const val IDLE_TIMEOUT_MS = 5 * 60 * 1000L

    private var prefs: SharedPreferences? = null
    private var initialized = false

    /**
     * Uses the default locale and time zone, and the date is taken when a span is saved, so a span
     * crossing midnight is credited wholly to the later day.
     */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private var appForegroundTime: Long = 0L
    private var isAppForeground = false
    private var appSaveRunnable: Runnable? = null
    /**
     * End of the foreground span already written to prefs; only time after it is still pending.
     */
    private var lastAppSaveTime: Long = 0L

    private var currentConversationId: String? = null
    private var chatSessionStart: Long = 0L
    private var isChatting = false
    private var isIdle = false
    /**
     * Set by the first onChatActivity after onChatStart; until then an open chat records nothing.
     */
    private var isActivated = false

    private var lastActiveTime: Long = 0L
    private var idleCheckRunnable: Runnable? = null
    private var handler: Handler? = null

    fun init(context: Context) {
        // Later calls are ignored, so the prefs and handler from the first context stay in use.
        if (initialized) return
        initialized = true
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        handler = Handler(Looper.getMainLooper())
        SolmeLog.d(TAG, "AppUsageTracker initialized")
    }

    fun onAppForeground() {
        if (isAppForeground) return
        isAppForeground = true
        appForegroundTime = System.currentTimeMillis()
        // Starting the saved mark at entry makes the first flush cover the time from foreground
        // entry onward.
        lastAppSaveTime = appForegroundTime
        startAppSaveTimer()
        SolmeLog.d(TAG, "App entered foreground at ${java.util.Date(appForegroundTime)}")
    }

    fun onAppBackground() {
        if (!isAppForeground) return
        isAppForeground = false
        val currentTime = System.currentTimeMillis()
        // Example: a flush at 60,000 ms and background at 75,000 ms add the remaining 15,000 ms.
        val unSavedDuration = currentTime - lastAppSaveTime
        if (unSavedDuration > 0) {
            addAppUsageDuration(unSavedDuration)
        }
        stopAppSaveTimer()
        SolmeLog.d(TAG, "App entered background, saved incremental: ${unSavedDuration / 1000}s")
    }

    private fun startAppSaveTimer() {
        // Clears any earlier runnable so that only one flush loop is pending at a time.
        stopAppSaveTimer()
        appSaveRunnable = Runnable {
            if (isAppForeground) {
                val currentTime = System.currentTimeMillis()
                val unSavedDuration = currentTime - lastAppSaveTime
                if (unSavedDuration > 0) {
                    addAppUsageDuration(unSavedDuration)
                    lastAppSaveTime = currentTime
                }
            }
            // The runnable reposts itself after every run, so the flush repeats every 30 seconds
            // until stopAppSaveTimer removes it.
            if (handler != null) {
                handler?.postDelayed(appSaveRunnable!!, 30000)
            }
        }
        handler?.postDelayed(appSaveRunnable!!, 30000)
    }

    private fun stopAppSaveTimer() {
        appSaveRunnable?.let {
            handler?.removeCallbacks(it)
        }
        appSaveRunnable = null
    }

    private fun addAppUsageDuration(durationMs: Long) {
        // Read-add-write on today's key; apply() writes to disk asynchronously, but later reads
        // through the same prefs see the new value.
        val dateKey = KEY_APP_PREFIX + dateFormatter.format(Date())
        val current = prefs?.getLong(dateKey, 0L) ?: 0L
        prefs?.edit()?.putLong(dateKey, current + durationMs)?.apply()
    }

    fun getAppUsageMillis(date: String): Long {
        ensureInit()
        return prefs?.getLong(KEY_APP_PREFIX + date, 0L) ?: 0L
    }

    fun getTodayAppUsageMillis(): Long {
        val today = dateFormatter.format(Date())
        val saved = getAppUsageMillis(today)
        // Time since the last flush is not yet stored, so it is added to keep the figure live.
        val pending = if (isAppForeground) {
            System.currentTimeMillis() - lastAppSaveTime
        } else 0L
        return saved + pending
    }

    fun getTotalAppUsageMillis(): Long {
        ensureInit()
        val allPrefs = prefs?.all ?: return 0L
        // Sums every daily app key; chat keys start with a different prefix and are not matched,
        // and non-Long values count as zero.
        var total = allPrefs.entries
            .filter { it.key.startsWith(KEY_APP_PREFIX) }
            .sumOf { (it.value as? Long) ?: 0L }
        if (isAppForeground) {
            total += System.currentTimeMillis() - lastAppSaveTime
        }
        return total
    }

    // ==================== Chat Tracking ====================

    fun onChatStart(conversationId: String) {
        // Reopening the same conversation is ignored; opening a different one first closes the
        // current session and saves its time.
        if (isChatting && currentConversationId == conversationId) return
        if (isChatting && currentConversationId != null) {
            onChatStop()
        }
        currentConversationId = conversationId
        isChatting = true
        isIdle = false
        isActivated = false
        SolmeLog.d(TAG, "Chat started (pending activation): $conversationId")
    }

    fun onChatStop() {
        if (!isChatting || currentConversationId == null) return
        // An idle session was already saved up to lastActiveTime by the idle check, so only an
        // active span is saved here.
        if (isActivated && !isIdle) {
            val currentTime = System.currentTimeMillis()
            val duration = currentTime - chatSessionStart
            if (duration > 0) {
                addChatUsageDuration(currentConversationId!!, duration)
                SolmeLog.d(TAG, "Chat stopped: $currentConversationId, duration: ${duration / 1000}s")
            }
        }
        isChatting = false
        isIdle = false
        isActivated = false
        currentConversationId = null
        chatSessionStart = 0L
        lastActiveTime = 0L
        cancelIdleCheck()
    }

    fun onChatActivity() {
        if (!isChatting) return

        // The first activity starts the clock and arms the idle check; the return skips a second
        // scheduling.
        if (!isActivated) {
            isActivated = true
            chatSessionStart = System.currentTimeMillis()
            lastActiveTime = chatSessionStart
            scheduleIdleCheck()
            SolmeLog.d(TAG, "Chat activated: $currentConversationId")
            return
        }

        // Resuming from idle opens a new span starting now, so the idle gap is never counted.
        if (isIdle) {
            isIdle = false
            chatSessionStart = System.currentTimeMillis()
        }
        lastActiveTime = System.currentTimeMillis()
        scheduleIdleCheck()
    }

    private fun scheduleIdleCheck() {
        cancelIdleCheck()
        idleCheckRunnable = Runnable {
            if (isChatting && currentConversationId != null && !isIdle && isActivated) {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastActiveTime >= IDLE_TIMEOUT_MS) {
                    // Counts only up to the last activity, leaving out the idle minutes. Example:
                    // start at 0, last activity at 120,000 ms, check at 420,000 ms, so 120,000 ms
                    // is saved.
                    val duration = lastActiveTime - chatSessionStart
                    if (duration > 0) {
                        addChatUsageDuration(currentConversationId!!, duration)
                        SolmeLog.d(TAG, "Chat idle timeout: $currentConversationId, duration: ${duration / 1000}s")
                    }
                    isIdle = true
                }
            }
            // Rescheduling continues even after the session goes idle; the guard above then fails,
            // so the same span is not saved twice.
            scheduleIdleCheck()
        }
        handler?.postDelayed(idleCheckRunnable!!, IDLE_TIMEOUT_MS)
    }

    private fun cancelIdleCheck() {
        idleCheckRunnable?.let { handler?.removeCallbacks(it) }
        idleCheckRunnable = null
    }

    private fun addChatUsageDuration(conversationId: String, durationMs: Long) {
        val today = dateFormatter.format(Date())
        // Each conversation gets a per-day key and a running total key, both updated in one edit.
        val dailyKey = KEY_CHAT_PREFIX + conversationId + "_" + today
        val totalKey = KEY_CHAT_TOTAL_PREFIX + conversationId

        val currentDaily = prefs?.getLong(dailyKey, 0L) ?: 0L
        val currentTotal = prefs?.getLong(totalKey, 0L) ?: 0L

        prefs?.edit()
            ?.putLong(dailyKey, currentDaily + durationMs)
            ?.putLong(totalKey, currentTotal + durationMs)
            ?.apply()
    }

    fun getTodayChatUsageMillis(conversationId: String): Long {
        ensureInit()
        val today = dateFormatter.format(Date())
        return prefs?.getLong(KEY_CHAT_PREFIX + conversationId + "_" + today, 0L) ?: 0L
    }

    fun getTotalChatUsageMillis(conversationId: String): Long {
        ensureInit()
        val saved = prefs?.getLong(KEY_CHAT_TOTAL_PREFIX + conversationId, 0L) ?: 0L
        // The running session is saved only when the chat screen goes, after the next screen has
        // read this; adding its unsaved part keeps the figure live, as for the app's time.
        val pending = if (isChatting && isActivated && !isIdle && currentConversationId == conversationId) {
            System.currentTimeMillis() - chatSessionStart
        } else 0L
        return saved + pending
    }

    // ==================== Formatting ====================

    fun formatDuration(context: Context, millis: Long): String {
        // Integer division truncates. Example: 3,725,000 ms is 3725 s, which is 62 minutes, shown
        // as 1 hour 2 minutes; 59,999 ms shows as 59 seconds.
        val totalSeconds = millis / 1000
        if (totalSeconds < 60) {
            return context.getString(R.string.usage_duration_seconds, totalSeconds)
        }
        val totalMinutes = totalSeconds / 60
        if (totalMinutes < 60) {
            return context.getString(R.string.usage_duration_minutes, totalMinutes)
        }
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        if (minutes == 0L) {
            return context.getString(R.string.usage_duration_hours, hours)
        }
        return context.getString(R.string.usage_duration_hours_minutes, hours, minutes)
    }

    fun formatDurationFull(context: Context, millis: Long): String {
        val totalSeconds = millis / 1000
        // Example: 90,061,000 ms is 90,061 s, giving 1 day, 1 hour, 1 minute and 1 second.
        val days = totalSeconds / 86400
        val hours = (totalSeconds % 86400) / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return context.getString(R.string.usage_duration_full, days, hours, minutes, seconds)
    }

    private fun ensureInit() {
        // Only logs a warning; callers go on and read 0 because prefs is still null.
        if (!initialized) {
            SolmeLog.w(TAG, "AppUsageTracker not initialized")
        }
    }
}
