/*
 * Lists the circle interactions kept in a Compose state and keeps that list current. A collector
 * runs once when the screen opens and then on each emission of
 * DataChangeNotifier.circleInteractionsChanged. The "全部已读" action runs MarkInteractionsReadAction
 * in the screen's coroutine scope and does not change the list itself. An empty list shows a
 * placeholder. Otherwise a LazyColumn keyed by interaction id shows rows built by
 * HistoryItemContent, which is given onOpenMomentDetail.
 */
package com.renveren.solme.ui.circle

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.model.CircleInteraction
import com.renveren.solme.ui.profile.BackIcon
import kotlinx.coroutines.launch

/**
 * 互动记录：TA 对用户动态的点赞、评论和对用户评论的回复，新的在前，未读的带红点。
 * 点一条进入那条动态的详情；「全部已读」把它们都标为已读。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InteractionHistoryScreen(onBack: () -> Unit, onOpenMomentDetail: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty, so the placeholder shows until the collector's first run fills it.
    val interactions = remember { mutableStateOf<List<CircleInteraction>>(emptyList()) }

    // Keyed on Unit, so this runs once while the screen stays in the composition. It is cancelled
    // when the screen leaves.
    LaunchedEffect(Unit) {
        val collector = HistoryInteractionCollector(context, interactions)
        // The first emit is called directly so the list loads without waiting for a change signal.
        // collect then suspends and passes every later signal to the same collector.
        collector.emit(Unit)
        DataChangeNotifier.circleInteractionsChanged.collect(collector)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("互动记录") },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
                actions = {
                    TextButton(
                        onClick = { scope.launch { MarkInteractionsReadAction(context)() } },
                        enabled = interactions.value.any { !it.read },
                    ) { Text("全部已读") }
                },
            )
        },
    ) { padding ->
        val items = interactions.value
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("还没有互动", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f))
            }
            // Returning early here keeps the LazyColumn out of the composition when there are no
            // items.
            return@Scaffold
        }
        val itemContent = HistoryItemContent(items, onOpenMomentDetail)
        LazyColumn(
            modifier = Modifier.fillMaxWidth().padding(padding),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Keys come from interaction ids, so a row keeps its state when newer interactions are
            // added ahead of it. Each row's content is built by itemContent from the item scope
            // and the index.
            items(
                count = items.size,
                key = HistoryItemsKeyAdapter({ it.id }, items),
                contentType = HistoryItemsContentTypeAdapter(HistoryItemsDefaultKey, items),
            ) { i -> itemContent(this, i) }
        }
    }
}
