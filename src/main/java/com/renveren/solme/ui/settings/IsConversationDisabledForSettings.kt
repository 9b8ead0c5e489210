/*
 * Reports whether the conversation with the given id is disabled by asking DataStore.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import com.renveren.solme.data.local.DataStore

private fun isConversationDisabledForSettings(context: Context, conversationId: String): Boolean {
    return DataStore.isConversationDisabled(context, conversationId)
}
