/*
 * Shows a collapsible index of stars grouped by calendar date. Each star's dayIndex is added to
 * startDate to give an ISO date string, stars are grouped by that string, and the groups are
 * listed newest first in a lazy list whose height is capped. At most one group is open at a time,
 * tracked in remembered state. Tapping a star sends its dayIndex to onNavigate and closes the
 * group.
 */
package com.renveren.solme.ui.starmap

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
internal fun StarIndexPanel(
    allStars: List<StarPoint>,
    currentDayIndex: Int?,
    startDate: LocalDate,
    onNavigate: (Int) -> Unit
) {
    // ISO_LOCAL_DATE gives year-month-day text, so sorting the strings descending also orders
    // four-digit-year dates from newest to oldest.
    val formatter = DateTimeFormatter.ISO_LOCAL_DATE
    // dayIndex 0 maps to startDate itself and dayIndex 2 to two days later. Stars sharing a date
    // keep their order from allStars.
    val byDate = allStars.groupBy {
        startDate.plusDays(it.dayIndex.toLong()).format(formatter)
    }
    // Date groups, newest first
    val sortedGroups = byDate.toList().sortedByDescending { it.first }

    // Holds the date string of the open group, or null when all are collapsed. If that date is no
    // longer among the groups, nothing matches and every group shows collapsed.
    var expandedDate by remember { mutableStateOf<String?>(null) }

    Column {
        // Past 200dp of content the list scrolls instead of growing.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 200.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Each group's header row and its animated star list make up one lazy item.
            items(sortedGroups) { (dateStr, stars) ->
                val isExpanded = expandedDate == dateStr

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { expandedDate = if (isExpanded) null else dateStr }
                        .padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = if (isExpanded) "▼" else "▶",
                        color = Color(0xFF6A6A8A),
                        fontSize = 8.sp
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = dateStr,
                        color = Color(0xFFAABBCC),
                        fontSize = 10.sp
                    )
                }

                // Uses the enclosing Column's scope for the expand/collapse animation
                AnimatedVisibility(visible = isExpanded) {
                    // forEach composes every star of an open group at once rather than lazily.
                    Column {
                        stars.forEach { star ->
                            val icon = if (star.hasDream) "🌙" else "📅"
                            // hasDream alone picks the icon, label and colour, so dream stars and
                            // daily memories differ in all three.
                            val label = stringResource(
                                if (star.hasDream) R.string.starmap_dream
                                else R.string.starmap_daily_memory
                            )
                            // Navigation runs before expandedDate is cleared, so the group closes
                            // after the jump is requested.
                            IndexSubItem(
                                icon = icon,
                                label = label,
                                color = Color(if (star.hasDream) 0xFFCC88AA else 0xFF7AAFFF),
                                onClick = {
                                    onNavigate(star.dayIndex)
                                    expandedDate = null
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One star of a date group in the index panel: its icon, label and colour. */
@Composable
private fun IndexSubItem(icon: String, label: String, color: Color, onClick: () -> Unit) {
    // The 18dp start padding indents sub-items past the header's arrow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(start = 18.dp, top = 4.dp, bottom = 4.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = icon, fontSize = 10.sp)
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = label, color = color, fontSize = 10.sp)
    }
}
