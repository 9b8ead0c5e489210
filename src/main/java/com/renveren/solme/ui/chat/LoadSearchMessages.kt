/*
 * Suspending wrapper that passes the context and conversation id straight to
 * loadAllMessagesForSearch.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import com.renveren.solme.data.model.Message

internal suspend fun loadSearchMessages(context: Context, conversationId: String): List<Message> =
    loadAllMessagesForSearch(context, conversationId)
