/*
 * Favorites one message when invoked as a click callback: it looks up the conversation's title,
 * stores a Favorite built from the message, then shows a toast.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import android.widget.Toast

import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.FavoriteStore
import com.renveren.solme.data.model.Favorite
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole

// Remembered by the message bubble content to avoid reallocation
// on every recomposition.
class FavoriteMessageAction(
    private val conversationId: String?,
    private val context: Context,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        // A null conversation id makes the whole action a no-op: nothing is stored and no toast
        // appears.
        conversationId?.let { convId ->
            val conv = DataStore.getConversationById(context, convId)
            // An unknown conversation gives an empty title; any role other than USER is saved as
            // "assistant".
            FavoriteStore.add(context, Favorite(
                content = message.content,
                conversationTitle = conv?.title ?: "",
                conversationId = convId,
                role = if (message.role == MessageRole.USER) "user" else "assistant"
            ))
            Toast.makeText(context, context.getString(R.string.chat_favorited), Toast.LENGTH_SHORT).show()
        }
    }
}
