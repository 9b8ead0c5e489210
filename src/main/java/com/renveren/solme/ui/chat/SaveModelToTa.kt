/*
 * Stores the chosen model's id as apiConfigId on the TA linked to the current conversation.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA

/** 保存模型选择到当前 TA（供 suspend 调用） */
internal suspend fun saveModelToTa(
    model: ApiConfig,
    context: Context,
    conversationState: MutableState<Conversation?>,
) {
    // A null conversation, a missing or empty taId, or a TA id that DataStore cannot find all skip
    // the save.
    val taId = conversationState.value?.taId?.takeIf { it.isNotEmpty() }
    val ta: TA? = if (taId != null) DataStore.getTAById(context, taId) else null
    if (ta != null) {
        val updated = ta.copy(apiConfigId = model.id)
        DataStore.saveTA(context, updated)
    }
}
