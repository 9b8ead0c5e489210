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
internal class FavoriteMessageAction(
    private val conversationId: String?,
    private val context: Context,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        // Without a conversation ID, nothing is saved and no toast is shown.
        val cid = conversationId ?: return
        // If no conversation is found, the favorite is still saved, with an empty title.
        val conv = DataStore.getConversationById(context, cid)
        // Any role other than USER is stored as "assistant".
        FavoriteStore.add(
            context,
            Favorite(
                content = message.content,
                conversationId = cid,
                conversationTitle = conv?.title ?: "",
                role = if (message.role == MessageRole.USER) "user" else "assistant"
            )
        )
        // The toast is shown after add returns.
        Toast.makeText(context,
            context.getString(R.string.chat_favorited),
            Toast.LENGTH_SHORT).show()
    }
}
