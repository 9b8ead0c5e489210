/*
 * Builds the item body for a lazy list of message search results, one call per index. Each call
 * picks the message at that index and reads the search query, avatar paths and names from the
 * shared MutableState holders. Reading them inside the composable lambda lets Compose recompose
 * the item when they change. It then hands all of them to SearchResultItem.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole

/**
 * The index must lie within items, or items[index] throws. isUser is true only for the USER role.
 * The click callback is remembered by onOpenMessage and message, so it is rebuilt only when either
 * changes, and it reports the message id.
 */
class SearchItemContent(
    private val items: List<Message>,
    private val onOpenMessage: (String) -> Unit,
    private val searchQueryState: MutableState<String>,
    private val userAvatarPathState: MutableState<String?>,
    private val userNameState: MutableState<String?>,
    private val aiAvatarPathState: MutableState<String?>,
    private val aiNameState: MutableState<String?>
) {
    // Item content for the search results list, keyed by item index
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val message = items[index]
        val searchQuery = searchQueryState.value
        val isUser = message.role == MessageRole.USER
        val userAvatarPath = userAvatarPathState.value
        val userName = userNameState.value
        val aiAvatarPath = aiAvatarPathState.value
        val aiName = aiNameState.value
        val onClick = remember(onOpenMessage, message) {
            { onOpenMessage.invoke(message.id) }
        }

        SearchResultItem(
            message,
            searchQuery,
            isUser,
            userAvatarPath,
            userName,
            aiAvatarPath,
            aiName,
            onClick
        )
    }
}
