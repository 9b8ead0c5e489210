/*
 * Shows token usage loaded by UsageViewModel: range chips, a summary, a daily chart, and a list by
 * model or by conversation. Every range chip except the custom one calls setTimeRange at once. The
 * custom chip opens CustomRangeDialog, which turns the picked days into epoch-millisecond bounds
 * for setCustomRange. Each of those calls swaps in a new UsageUiState that this screen collects
 * and redraws from. Chart type, tab and dialog visibility are held here with remember, not in the
 * view model, so changing them reloads nothing and only changes how the loaded state is drawn.
 */
package com.renveren.solme.ui.usage

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.composables.icons.lucide.Cpu
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Users
import com.renveren.solme.R
import com.renveren.solme.ui.settings.SettingsSubTopBar
import com.renveren.solme.ui.theme.LocalSolmeColors
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/** Token usage statistics over all TAs: totals, a daily chart, and tabs by model and by TA. */
@Composable
fun UsageScreen(onBack: () -> Unit) {
    // viewModel() gives back the same instance for this owner on recomposition, so the view
    // model's init load of the ALL range runs once, not on each redraw.
    val viewModel: UsageViewModel = viewModel()
    // The first value has isLoading true, so the spinner shows until the first load lands.
    val uiState by viewModel.uiState.collectAsState()
    val colors = LocalSolmeColors.current
    var showHelp by remember { mutableStateOf(false) }
    var showCustomPicker by remember { mutableStateOf(false) }
    // Switching the chart type only redraws DailyChart from dailyUsages already in the state;
    // nothing is fetched again.
    var chartType by remember { mutableStateOf(ChartType.TOTAL) }
    // Tab 0 lists uiState.modelUsages and tab 1 lists uiState.conversationUsages, as chosen
    // further down.
    var tab by remember { mutableIntStateOf(0) }

    // The top bar stays fixed while the LazyColumn below it scrolls.
    Column(modifier = Modifier.fillMaxSize().background(colors.pageBg)) {
        SettingsSubTopBar(
            title = stringResource(R.string.usage_token_stats),
            onBack = onBack,
            trailingIcons = {
                IconButton(onClick = { showHelp = true }) { HelpIconContent() }
            }
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                // The row scrolls sideways so every TimeRange chip stays reachable when the chips
                // are wider than the screen.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A chip is selected only when it matches currentTimeRange, which load sets.
                    // The CUSTOM chip therefore lights up only after a range is confirmed; if the
                    // dialog is dismissed, the previous chip stays selected. The other chips pass
                    // along the last custom bounds unchanged through setTimeRange.
                    TimeRange.entries.forEach { range ->
                        FilterChip(
                            selected = uiState.currentTimeRange == range,
                            onClick = {
                                if (range == TimeRange.CUSTOM) showCustomPicker = true
                                else viewModel.setTimeRange(range)
                            },
                            label = { Text(stringResource(range.labelRes)) }
                        )
                    }
                }
            }
            // While a new range loads, the state is copied with isLoading set, so the summary and
            // chart keep the previous range's numbers until the new state arrives.
            item { SummaryCard(uiState) }
            item {
                UsageCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ChartType.entries.forEach { type ->
                            FilterChip(
                                selected = chartType == type,
                                onClick = { chartType = type },
                                label = { Text(stringResource(type.labelRes), fontSize = 12.sp) }
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    DailyChart(uiState.dailyUsages, chartType)
                }
            }
            item {
                // Both tabs carry only an icon with a null contentDescription, so they have no
                // text label.
                TabRow(selectedTabIndex = tab, containerColor = colors.pageBg) {
                    Tab(selected = tab == 0, onClick = { tab = 0 }, icon = { Icon(Lucide.Cpu, contentDescription = null, modifier = Modifier.size(18.dp)) })
                    Tab(selected = tab == 1, onClick = { tab = 1 }, icon = { Icon(Lucide.Users, contentDescription = null, modifier = Modifier.size(18.dp)) })
                }
            }
            // Only the list area is swapped for the spinner; the range chips, summary and chart
            // above it stay drawn.
            if (uiState.isLoading) {
                item {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            } else if (tab == 0) {
                // Compose requires item keys to be unique within a LazyColumn, so each model's key
                // and each conversationId must occur once in its list.
                items(uiState.modelUsages, key = { it.key }) { ModelCard(uiState, it) }
            } else {
                items(uiState.conversationUsages, key = { it.conversationId }) { ConversationCard(uiState, it) }
            }
        }
    }

    // The dialog sits outside the Column; both dismissing it and tapping OK clear showHelp.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            title = { HelpTitleText() },
            text = { HelpBodyText() },
            confirmButton = { TextButton(onClick = { showHelp = false }) { OkButtonText() } }
        )
    }
    if (showCustomPicker) {
        // onConfirm closes the dialog before starting the load, so the picker is gone while the
        // spinner shows.
        CustomRangeDialog(
            onDismiss = { showCustomPicker = false },
            onConfirm = { start, end ->
                showCustomPicker = false
                viewModel.setCustomRange(start, end)
            }
        )
    }
}

/** Picks a span of days; the range covers the first day's midnight up to the last day's end. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CustomRangeDialog(onDismiss: () -> Unit, onConfirm: (Long, Long) -> Unit) {
    // The state lives in the dialog's composition, so the dialog starts with no selection each
    // time it opens.
    val state = rememberDateRangePickerState()
    // Confirm stays disabled until a start day is picked. With no end day, the end is the start
    // day, so one whole day is counted. Example in UTC+8, picking day 3 to day 5: start is local
    // midnight of day 3, which is 16:00 UTC on day 2. End is local midnight of day 6 minus 1 ms,
    // the last millisecond of day 5.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = state.selectedStartDateMillis != null,
                onClick = {
                    // The picker gives UTC midnights; they are turned into local days.
                    val zone = ZoneId.systemDefault()
                    val startDay = Instant.ofEpochMilli(state.selectedStartDateMillis!!).atZone(ZoneOffset.UTC).toLocalDate()
                    val endDay = state.selectedEndDateMillis
                        ?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() } ?: startDay
                    onConfirm(
                        startDay.atStartOfDay(zone).toInstant().toEpochMilli(),
                        endDay.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
                    )
                }
            ) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    ) {
        DateRangePicker(state = state, modifier = Modifier.height(460.dp))
    }
}
