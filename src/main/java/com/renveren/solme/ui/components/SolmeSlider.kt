package com.renveren.solme.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.ui.theme.LocalSolmeColors

/**
 * The app's slider. With a [label], a line above it shows the label and the current whole value
 * followed by [unit]; [maxDigits] reserves room for that many digits so the line does not shift
 * while dragging. [steps] counts the stops between the two ends, as in the Material Slider.
 */
@Composable
fun SolmeSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    label: String? = null,
    unit: String = "",
    maxDigits: Int = 3
) {
    val colors = LocalSolmeColors.current
    Column(modifier = modifier.fillMaxWidth()) {
        if (label != null) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(label, modifier = Modifier.weight(1f), color = colors.ink, fontSize = 13.sp)
                Text(
                    text = value.toInt().toString(),
                    modifier = Modifier.widthIn(min = (maxDigits * 9).dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.End
                )
                if (unit.isNotEmpty()) Text(unit, color = colors.muted, fontSize = 13.sp)
            }
        }
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            steps = steps,
            colors = SliderDefaults.colors(
                thumbColor = MaterialTheme.colorScheme.primary,
                activeTrackColor = MaterialTheme.colorScheme.primary
            )
        )
    }
}
