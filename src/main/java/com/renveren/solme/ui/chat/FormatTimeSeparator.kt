/*
 * Builds a chat time-separator label. It first formats the clock time, either in 24-hour style or
 * in 12-hour style with a period prefix. It then prefixes that time according to how far the
 * message's day lies from today in the device calendar.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import com.renveren.solme.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 聊天列表时间分隔条文本：今天只显示时间，昨天加“昨天”，今年内加月日，更早加年份。
 * 12 小时制时在时间前加时段（凌晨 / 早上 / 上午 / 中午 / 下午 / 晚上）。
 */
fun formatTimeSeparator(ts: Long, is24h: Boolean, ctx: Context): String {
    val cal = Calendar.getInstance().apply { timeInMillis = ts }
    val now = Calendar.getInstance()
    val time = if (is24h) {
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
    } else {
        // Same hour bands as the diary's time period.
        val period = when (cal.get(Calendar.HOUR_OF_DAY)) {
            in 0..5 -> ctx.getString(R.string.chat_period_early_morning)
            in 6..8 -> ctx.getString(R.string.chat_period_morning)
            in 9..11 -> ctx.getString(R.string.chat_period_forenoon)
            12 -> ctx.getString(R.string.chat_period_noon)
            in 13..17 -> ctx.getString(R.string.chat_period_afternoon)
            else -> ctx.getString(R.string.chat_period_evening)
        }
        // Pattern h runs 1–12. So 00:30 reads as the early-morning string plus 12:30, 12:15 as the
        // noon string plus 12:15, and 14:05 as the afternoon string plus 2:05.
        period + SimpleDateFormat("h:mm", Locale.getDefault()).format(Date(ts))
    }
    val sameYear = cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
    // Day-of-year differences only make sense within one year, which is why every branch also
    // checks sameYear. A message from 31 December seen on 1 January gets the full date with the
    // year. A later timestamp in the same year gives a negative difference and the month-day form.
    val dayDiff = now.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR)
    return when {
        sameYear && dayDiff == 0 -> time
        sameYear && dayDiff == 1 -> ctx.getString(R.string.diary_yesterday) + " " + time
        sameYear -> SimpleDateFormat("M月d日", Locale.getDefault()).format(Date(ts)) + " " + time
        else -> SimpleDateFormat("yyyy年M月d日", Locale.getDefault()).format(Date(ts)) + " " + time
    }
}
