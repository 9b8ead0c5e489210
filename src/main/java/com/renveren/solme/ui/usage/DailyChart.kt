/*
 * Draws a bar chart of per-day token counts with a press readout. valueOf picks which count a
 * ChartType shows. DailyChart scales every bar against the largest value and draws the bars on a
 * Canvas, while a pointerInput handler passes presses to awaitBarTouch along with the same bar
 * geometry. The pressed index lives in touchedBarIndex, which both the label above the chart and
 * the Canvas read, the Canvas to highlight that bar.
 */
package com.renveren.solme.ui.usage

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.ui.theme.LocalSolmeColors

private fun DailyUsage.valueOf(type: ChartType): Int = when (type) {
    ChartType.TOTAL -> totalTokens
    ChartType.INPUT -> inputTokens
    ChartType.OUTPUT -> outputTokens
    ChartType.THINKING -> thinkingTokens
}

/** Bars of the chosen value per day; pressing a bar shows its day and value above the chart. */
@Composable
internal fun DailyChart(data: List<DailyUsage>, type: ChartType) {
    val colors = LocalSolmeColors.current
    val barColor = MaterialTheme.colorScheme.primary
    val touchedBarIndex = remember { mutableStateOf<Int?>(null) }
    val density = LocalDensity.current
    val leftPaddingPx = with(density) { 4.dp.toPx() }
    val topPaddingPx = with(density) { 8.dp.toPx() }
    val touchTolerancePx = with(density) { 4.dp.toPx() }
    val chartHeight = 140.dp

    // getOrNull guards against an index left over from a longer data list.
    val touched = touchedBarIndex.value?.let { data.getOrNull(it) }
    // A single space keeps the label's line height when nothing is pressed, so the chart does not
    // shift.
    Text(
        text = touched?.let { "${it.date}  ${formatTokens(it.valueOf(type))}" } ?: " ",
        color = colors.muted,
        fontSize = 12.sp
    )
    // Empty data still takes the chart height, and returning here also avoids dividing by a
    // data.size of zero.
    if (data.isEmpty()) {
        Box(Modifier.fillMaxWidth().height(chartHeight))
        return
    }
    // Coerced to at least 1, so all-zero data draws zero-height bars instead of dividing by zero.
    val max = data.maxOf { it.valueOf(type) }.coerceAtLeast(1)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(chartHeight)
            .pointerInput(data) {
                val chartWidthPx = size.width - leftPaddingPx * 2
                val barStepPx = chartWidthPx / data.size
                // Example: 280 px of chart width over 7 days gives a 40 px step and a 24 px bar,
                // never wider than 24 dp.
                val barWidthPx = (barStepPx * 0.6f).coerceAtMost(24.dp.toPx())
                detectTapGestures(onPress = { offset ->
                    awaitBarTouch(
                        leftPaddingPx, topPaddingPx, size.height.toFloat(), chartWidthPx, barStepPx,
                        data, barWidthPx, touchTolerancePx, touchedBarIndex, offset
                    )
                })
            }
    ) {
        val chartWidthPx = size.width - leftPaddingPx * 2
        val barStepPx = chartWidthPx / data.size
        val barWidthPx = (barStepPx * 0.6f).coerceAtMost(24.dp.toPx())
        val baseline = size.height
        val usable = baseline - topPaddingPx
        data.forEachIndexed { i, d ->
            val h = usable * d.valueOf(type) / max
            // This centres the bar in its slot: a 40 px step with a 24 px bar leaves 8 px on each
            // side.
            val x = leftPaddingPx + i * barStepPx + (barStepPx - barWidthPx) / 2f
            drawRoundRect(
                color = if (touchedBarIndex.value == i) barColor else barColor.copy(alpha = 0.55f),
                topLeft = Offset(x, baseline - h),
                size = Size(barWidthPx, h),
                cornerRadius = CornerRadius(3.dp.toPx())
            )
        }
    }
}
