/*
 * Persists a rename on the IO dispatcher: it saves the conversation held in conversationState,
 * then reads the linked TA afresh, gives it the trimmed name, saves it and puts the result in
 * taState.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker that saves the conversation and the renamed
 * underlying TA via DataStore.
 */
internal class AgentNameSaver(
    private val context: Context,
    private val trimmed: String,
    private val conversationState: MutableState<Conversation?>,
    private val taState: MutableState<TA?>
) {
    suspend fun save() {
        withContext(Dispatchers.IO) {
            // Requires conversationState to hold a conversation; if it is null, the call throws
            // before anything is saved.
            DataStore.saveConversation(context, conversationState.value!!)
            // A null or empty taId skips the TA step, so only the conversation is written.
            val ta = conversationState.value?.taId?.takeIf { it.isNotEmpty() }?.let { DataStore.getTAById(context, it) }
            if (ta != null) {
                val savedTA = ta.copy(name = trimmed)
                DataStore.saveTA(context, savedTA)
                taState.value = savedTA
            }
        }
    }
}
