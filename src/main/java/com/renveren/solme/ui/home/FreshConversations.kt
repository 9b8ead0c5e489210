/*
 * Loads all conversations and drops those whose TA id is in the hidden set; conversations with an
 * empty TA id always stay.
 */
package com.renveren.solme.ui.home

import android.content.Context
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation

suspend fun freshConversations(context: Context): List<Conversation> {
    val hidden = DataStore.getHiddenTaIds(context)
    return if (hidden.isEmpty()) {
        DataStore.getAllConversations(context)
    } else {
        DataStore.getAllConversations(context).filterNot { it.taId.isNotEmpty() && it.taId in hidden }
    }
}
