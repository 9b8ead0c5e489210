package com.renveren.solme

import android.content.Context
import androidx.navigation.NavHostController
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openTaConversation(navController: NavHostController, context: Context, ta: TA) {
    // The conversation is looked up or created on IO, then navigation runs back on the caller's
    // dispatcher.
    val cId = withContext(Dispatchers.IO) { ensureSingleConversationForTa(context, ta) }
    navController.navigate("chat/$cId")
}

/**
 * Returns the id of the TA's conversation, creating it on first use. A new conversation takes the
 * id the TA was created with ("pending_conv_id_<taId>", written by the create-TA screen) when one
 * is pending, otherwise a random one.
 */
private fun ensureSingleConversationForTa(context: Context, ta: TA): String {
    // Several conversations of one TA: the one listed first (pinned, then most recent) is used.
    DataStore.getConversationsByTaId(context, ta.id).firstOrNull()?.let { return it.id }
    val prefs = context.getSharedPreferences("solme_data", Context.MODE_PRIVATE)
    val pendingKey = "pending_conv_id_${ta.id}"
    val convId = prefs.getString(pendingKey, null)?.takeIf { it.isNotBlank() }
        ?: UUID.randomUUID().toString()
    DataStore.saveConversation(
        context,
        Conversation(
            id = convId,
            title = ta.name,
            apiConfigId = ta.apiConfigId,
            taId = ta.id,
        )
    )
    prefs.edit().remove(pendingKey).apply()
    DataChangeNotifier.notifyConversationChanged(convId)
    return convId
}
