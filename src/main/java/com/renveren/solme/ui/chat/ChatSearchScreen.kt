/*
 * Finds the messages of one conversation whose text contains a typed keyword and lists them for
 * the caller to jump to. A launched effect loads the conversation's messages, the user's name and
 * avatar path, and the TA's name and avatar path into remembered state. Each keystroke updates the
 * query state. The result list is recomputed only when the message list or the trimmed query
 * changes. Rows are built through SearchItemContent and keyed through SearchItemKey, and they
 * receive the state holders themselves rather than their current values.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.user.UserProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 NavHost 的 previousBackStackEntry.savedStateHandle 里放要跳到的消息 id；聊天页读出后滚到该消息。 */
const val SEARCH_JUMP_MESSAGE_ID_KEY = "search_jump_message_id"

/**
 * 消息搜索页（路由 chat_search/{conversationId}）：在会话的全部消息中按关键词查找，
 * 点一条结果回到聊天页并跳到那条消息（onOpenMessage）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatSearchScreen(conversationId: String, onBack: () -> Unit, onOpenMessage: (String) -> Unit) {
    val context = LocalContext.current
    // Starts empty, so until loading finishes any non-empty query shows the no-results text.
    var allMessages by remember { mutableStateOf<List<Message>>(emptyList()) }
    val searchQueryState = remember { mutableStateOf("") }
    val userAvatarPathState = remember { mutableStateOf<String?>(null) }
    val userNameState = remember { mutableStateOf<String?>(null) }
    val aiAvatarPathState = remember { mutableStateOf<String?>(null) }
    val aiNameState = remember { mutableStateOf<String?>(null) }

    // Keyed on conversationId, so a new id cancels the running load and starts over. Messages are
    // fetched first and the profile reads follow on the IO dispatcher, so names and avatars can
    // arrive after the list.
    LaunchedEffect(conversationId) {
        allMessages = loadSearchMessages(context, conversationId)
        withContext(Dispatchers.IO) {
            userNameState.value = UserProfileManager.getNickname(context)
            userAvatarPathState.value = UserProfileManager.getAvatarUri(context)
            // A missing conversation, a null or blank taId, or an unknown TA all leave ta null,
            // and the AI name and avatar path then stay null.
            val ta = DataStore.getConversationById(context, conversationId)?.taId
                ?.takeIf { it.isNotBlank() }?.let { DataStore.getTAById(context, it) }
            aiNameState.value = ta?.name
            aiAvatarPathState.value = ta?.avatarPath
        }
    }

    // The text field keeps the raw input and only the trimmed form is searched, so a query of
    // spaces counts as empty.
    val query = searchQueryState.value.trim()
    // Rebuilt only when allMessages or the trimmed query changes. Example: messages [a "Hello", b
    // "hi", c SYSTEM "hello"] with query "h" keep a and b (case ignored), drop c as SYSTEM, and
    // reverse to [b, a].
    val results = remember(allMessages, query) {
        if (query.isEmpty()) emptyList()
        else allMessages.filter {
            it.role != MessageRole.SYSTEM && it.content.contains(query, ignoreCase = true)
        }.reversed()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
                title = {
                    OutlinedTextField(
                        value = searchQueryState.value,
                        onValueChange = { searchQueryState.value = it },
                        singleLine = true,
                        placeholder = { Text("搜索聊天记录") },
                        modifier = Modifier.fillMaxWidth().padding(end = 12.dp),
                    )
                },
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Only a non-empty query with no hits shows the notice. An empty query falls to the
            // list branch with zero rows, so the page stays blank.
            if (query.isNotEmpty() && results.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.tool_result_search_none),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // The row builder is handed the result list, the open callback and the five state
                // holders themselves, not snapshots of their values.
                val itemContent = SearchItemContent(
                    results, onOpenMessage, searchQueryState,
                    userAvatarPathState, userNameState, aiAvatarPathState, aiNameState
                )
                // The key helper gets a lambda that casts each item to Message and reads its id,
                // together with the current results. Its value per index becomes the row key.
                val searchKey = SearchItemKey({ (it as Message).id }, results)
                LazyColumn(Modifier.fillMaxSize()) {
                    // count follows results.size, so the list holds exactly the current hits.
                    // contentType is given a lambda that returns null.
                    items(
                        count = results.size,
                        key = { index -> searchKey(index) as Any },
                        contentType = SearchItemContentType({ null }, results),
                        itemContent = itemContent.content,
                    )
                }
            }
        }
    }
}
