/*
 * Fetches every stored conversation through DataStore, using the view model's context.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation

suspend fun ChatViewModel.loadAllConversations(): List<Conversation> {
    return DataStore.getAllConversations(context)
}
