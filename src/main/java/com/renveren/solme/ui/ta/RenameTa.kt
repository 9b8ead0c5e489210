package com.renveren.solme.ui.ta

import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TA

/** Renames the TA and gives all of its conversations the new name as title. */
internal fun renameTa(context: android.content.Context, ta: TA, trimmed: String) {
    DataStore.saveTA(context, ta.copy(name = trimmed))
    // Overwrites every conversation title unconditionally; copy keeps the TA id, so this lookup
    // still matches.
    val conversations = DataStore.getConversationsByTaId(context, ta.id)
    conversations.forEach { conversation ->
        DataStore.saveConversation(context, conversation.copy(title = trimmed))
    }
}
