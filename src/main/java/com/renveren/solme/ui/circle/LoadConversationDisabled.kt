/*
 * Suspends while DataStore reports whether the given conversation is disabled, returning that
 * answer unchanged.
 */
package com.renveren.solme.ui.circle

import android.content.Context

import com.renveren.solme.data.local.DataStore

suspend fun loadConversationDisabled(context: Context, conversationId: String): Boolean {
    return DataStore.isConversationDisabled(context, conversationId)
}
