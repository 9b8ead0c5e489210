/*
 * Runs saveModelToTa on the IO dispatcher, so a main-thread caller is not blocked by the DataStore
 * read and write, and suspends until the save finishes.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.Conversation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun selectModelSave(
    model: ApiConfig,
    context: Context,
    conversationState: MutableState<Conversation?>,
) {
    withContext(Dispatchers.IO) {
        saveModelToTa(model, context, conversationState)
    }
}
