package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker that persists the newly selected model to the
 * conversation's underlying TA via DataStore, and to the conversation itself, whose own
 * apiConfigId the chat and the sticker settings read first.
 */
internal class ModelSelectionSaver(
    private val context: Context,
    private val model: ApiConfig,
    private val conversationState: MutableState<Conversation?>,
    private val taState: MutableState<TA?>
) {
    suspend fun save() {
        withContext(Dispatchers.IO) {
            // A null conversation, a null or empty taId, or a TA that is not found all end in the
            // warning branch.
            val ta = conversationState.value?.taId?.takeIf { it.isNotEmpty() }?.let { DataStore.getTAById(context, it) }
            if (ta != null) {
                // Only apiConfigId changes. Other fields come from the freshly read conversation
                // and TA, not from conversationState and taState.
                val conv = DataStore.getConversationById(context, conversationState.value?.id.orEmpty())
                if (conv != null) {
                    val savedConv = conv.copy(apiConfigId = model.id)
                    DataStore.saveConversation(context, savedConv)
                    conversationState.value = savedConv
                }
                val savedTA = ta.copy(apiConfigId = model.id)
                DataStore.saveTA(context, savedTA)
                taState.value = savedTA
                SolmeLog.d("FriendHomeScreen", "TA model updated: ${ta.name} → ${model.name}")
            } else {
                SolmeLog.w("FriendHomeScreen", "Cannot update TA model: ta is null or no taId")
            }
        }
    }
}
