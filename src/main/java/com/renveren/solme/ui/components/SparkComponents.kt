/*
 * Picks a flame icon, tint and size from a streak count and draws it either as a bordered pill or
 * as a small inline tag. Both composables get a SparkLevel from sparkLevelForStreak. When the
 * streak is not alive, the pill falls back to the grey extinguished level, while the mini tag
 * draws nothing. Labels come from string resources formatted with the streak. No state is shared:
 * each recomposition works out the level again from its arguments.
 */
package com.renveren.solme.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.composables.icons.lucide.Flame
import com.composables.icons.lucide.FlameKindling
import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.Lucide
import com.renveren.solme.R

/** Extinguished flame shown when the streak is no longer alive. */
val SPARK_EXTINGUISHED = SparkLevel(Lucide.FlameKindling, Color(0xFFB0B0B0), 13.dp)

/**
 * Flame ladder by streak length:
 *  streak ≥ 100 → heart  pink   16dp (#FF6FA5)
 *  streak ≥ 30  → flame  red    16dp (#FF3B30)
 *  streak ≥ 7   → flame  orange 14dp (#FF8A3D)
 *  otherwise    → flame  amber  13dp (#FFB02E)
 */
fun sparkLevelForStreak(streak: Int): SparkLevel = when {
    // Branches are tested top-down, so their order matters: a streak of 120 matches here first and
    // gets the heart, and moving the 30 branch above this one would catch it instead. Zero or
    // negative streaks fall through to the amber else branch.
    streak >= 100 -> SparkLevel(Lucide.Heart,  Color(0xFFFF6FA5), 16.dp)
    streak >= 30  -> SparkLevel(Lucide.Flame,  Color(0xFFFF3B30), 16.dp)
    streak >= 7   -> SparkLevel(Lucide.Flame,  Color(0xFFFF8A3D), 14.dp)
    else          -> SparkLevel(Lucide.Flame,  Color(0xFFFFB02E), 13.dp)
}

@Composable
fun SparkPill(
    alive: Boolean,
    streak: Int,
    modifier: Modifier = Modifier,
) {
    // When not alive, the streak is ignored for the icon: alive=false with streak=200 still shows
    // the grey kindling flame.
    val level = if (alive) sparkLevelForStreak(streak) else SPARK_EXTINGUISHED
    val label = if (alive) {
        stringResource(R.string.spark_pill_alive, streak)
    } else {
        stringResource(R.string.spark_pill_extinguished)
    }
    // RoundedCornerShape(50) means corners at 50 percent, so the pill has fully rounded ends at
    // any width.
    Row(
        modifier = modifier
            .border(
                width = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
                shape = RoundedCornerShape(50),
            )
            .padding(horizontal = 12.dp, vertical = 0.5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null contentDescription makes the icon decorative; the text label carries the
        // meaning.
        Icon(
            imageVector = level.icon,
            contentDescription = null,
            modifier = Modifier.size(level.size),
            tint = level.color,
        )
        Spacer(Modifier.width(3.dp))
        // A line height equal to the 10sp font size keeps the pill about as short as the text,
        // given the half-dp vertical padding.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 10.sp,
        )
    }
}

@Composable
fun SparkMiniTag(
    alive: Boolean,
    streak: Int,
    modifier: Modifier = Modifier,
) {
    // Returning early emits nothing, so no space is taken in the caller's layout when the streak
    // is dead.
    if (!alive) return
    val level = sparkLevelForStreak(streak)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 12dp size ignores level.size, so every tier draws at the same size here and
        // only the icon and tint change.
        Icon(
            imageVector = level.icon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = level.color,
        )
        Spacer(Modifier.width(2.dp))
        Text(
            text = stringResource(R.string.spark_mini_days, streak),
            color = level.color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            // Drop font padding and trim the line height so the text stays
            // centered and the Row is no taller than needed beside the icon.
            lineHeight = 12.sp,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(
                platformStyle = PlatformTextStyle(
                    includeFontPadding = false,
                ),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both,
                ),
            ),
        )
    }
}
