/*
 * Lists the usage series a trend chart can show, each tied to a display-name string resource.
 */
package com.renveren.solme.ui.usage

import com.renveren.solme.R

/**
 * 趋势图用量类型，[labelRes] 为对应的显示名称字符串资源。
 */
internal enum class ChartType(val labelRes: Int) {
    TOTAL(R.string.usage_total),
    INPUT(R.string.usage_input),
    OUTPUT(R.string.usage_output),
    THINKING(R.string.usage_thinking)
}
