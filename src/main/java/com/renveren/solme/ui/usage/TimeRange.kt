/*
 * Five range choices, each tied to a label string resource, with CUSTOM declared after the fixed
 * spans TODAY through ALL.
 */
package com.renveren.solme.ui.usage

import androidx.annotation.StringRes
import com.renveren.solme.R

/**
 * Time-range filter for the usage dashboard.
 */
enum class TimeRange(@StringRes val labelRes: Int) {
    TODAY(R.string.usage_time_today),
    SEVEN_DAYS(R.string.usage_time_7d),
    THIRTY_DAYS(R.string.usage_time_30d),
    ALL(R.string.usage_time_all),
    CUSTOM(R.string.usage_custom),
}
