/*
 * Maps a press offset to a bar index and sets touchedBarIndex only when the press lands on a bar's
 * horizontal span plus tolerance, then waits for the press to end.
 */
package com.renveren.solme.ui.usage

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Highlights the bar under the press until the press is released or cancelled. */
internal suspend fun PressGestureScope.awaitBarTouch(
    leftPaddingPx: Float,
    topPaddingPx: Float,
    baselineYPx: Float,
    chartWidthPx: Float,
    barStepPx: Float,
    data: List<DailyUsage>,
    barWidthPx: Float,
    touchTolerancePx: Float,
    touchedBarIndex: MutableState<Int?>,
    offset: Offset,
) {
    val chartX = offset.x - leftPaddingPx
    val chartY = offset.y
    if (chartY in topPaddingPx..baselineYPx && chartX in 0f..chartWidthPx) {
        // Slot by division, with bars centred in slots: with step 50 and width 30, chartX 130
        // gives index 2, whose bar spans 110 to 140.
        val index = (chartX / barStepPx).toInt()
        if (index in 0..data.lastIndex) {
            val startX = index * barStepPx + (barStepPx - barWidthPx) / 2f
            if (chartX in (startX - touchTolerancePx)..(startX + barWidthPx + touchTolerancePx)) {
                touchedBarIndex.value = index
            }
        }
    }
    try {
        tryAwaitRelease()
    } finally {
        touchedBarIndex.value = null
    }
}
