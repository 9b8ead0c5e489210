package com.renveren.solme.data.local.memory

import android.content.Context
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Shared helper for the per-message timestamp prefix of history messages.
 *
 * The year is included only for messages from a past year.
 * Pattern is adapted to the user's device locale.
 */
object HistoryTimestamp {

    // Time awareness mode 2 means a timestamp per message
    fun isPerMessage(context: Context, conversationId: String): Boolean =
        MemoryConfig.getTimeAwarenessMode(context, conversationId) == 2

    fun prefix(createdAt: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = createdAt }
        // Compared with the current year, so a message from last December shows its year once the
        // new year starts.
        val sameYear = cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
        val skeleton = if (sameYear) "MMMdHHmm" else "yyyyMMMdHHmm"
        // The skeleton only names fields; the locale decides their order and separators.
        val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton)
        // The trailing space separates the bracketed time from the message text.
        return "[${SimpleDateFormat(pattern, Locale.getDefault()).format(Date(createdAt))}] "
    }
}
