/*
 * Loads the home hero subtitle state from local storage, writing the signature and disabled flag
 * for one conversation.
 */
package com.renveren.solme.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.SignatureStore

/**
 * 读取首页头图副标题所需的状态：
 * 1. 读取当前会话的签名；
 * 2. 标记当前会话是否被禁用。
 */
internal fun loadHeroSubtitleState(
    context: Context,
    conversationId: String,
    signature: MutableState<String>,
    taDisabled: MutableState<Boolean>
) {
    // A missing signature becomes the empty string, so the state never holds null.
    signature.value = SignatureStore.getSignature(context, conversationId) ?: ""
    taDisabled.value = DataStore.isConversationDisabled(context, conversationId)
}
