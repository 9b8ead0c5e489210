/*
 * Renders one row of the conversation list: the conversation at the given index followed by a
 * faint inset divider. The class holds the list, scope, context and callbacks, so each row call
 * only needs an index. The pin, lock and delete actions all get the same coroutine scope, context,
 * refresh callback and conversations state. Delete does its storage writes on the IO dispatcher
 * and only then reloads.
 */
package com.renveren.solme.ui.home

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConversationItemContent(
    private val items: List<com.renveren.solme.data.model.Conversation>,
    private val onOpenConversation: (com.renveren.solme.data.model.Conversation) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onDataChanged: () -> Unit,
    private val backdropActive: Boolean,
    private val conversations: MutableState<List<com.renveren.solme.data.model.Conversation>>,
) {
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int
    ) {
        // Indexes straight into the captured items list, so the index must be in range for that
        // list, not for the conversations state.
        val conv = items[index]
        ConversationListItem(
            conversation = conv,
            onClick = openConversationAction(onOpenConversation, conv),
            onPin = togglePinnedAction(coroutineScope, conv, context, onDataChanged, conversations),
            onLock = toggleDisabledAction(coroutineScope, conv, context, onDataChanged, conversations),
            onDelete = { coroutineScope.launch {
                // Delete hides rather than removes. The conversation is persisted, then its TA is
                // saved with hiddenInMessages set, the flag the list loaders filter on. Both writes
                // finish on IO before the reload, so the reload sees the hidden flag.
                withContext(Dispatchers.IO) {
                    persistConversation(context, conv)
                    com.renveren.solme.data.local.DataStore.getTAById(context, conv.taId)?.let {
                        com.renveren.solme.data.local.DataStore.saveTA(context, it.copy(hiddenInMessages = true))
                    }
                }
                // Runs after the IO block returns, back on the scope's own dispatcher; the change
                // notice follows and carries only the conversation id.
                reload(coroutineScope, onDataChanged, context, conversations)
                com.renveren.solme.data.local.DataChangeNotifier.notifyConversationChanged(conv.id)
            } },
            dragging = backdropActive,
        )
        // The 76.dp start padding begins the divider that far in from the row's start edge, and
        // alpha 0.3 keeps it faint.
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
        )
    }
}
