/*
 * Turns a Flow of Long values into reloads of the friend home screen: each emitted value leads to
 * one call to reload. That call gets the context, the conversation id and all the Compose state
 * holders passed in at construction. The collector holds no state of its own and only forwards
 * these references, so reload updates the same state objects the screen reads. The order of the
 * constructor parameters matches the order of reload's parameters.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that reloads all friend home screen state on each emitted value.
 */
internal class FriendHomeScreenReloadCollector(
    private val context: Context,
    private val conversationId: String,
    private val conversationState: MutableState<Conversation?>,
    private val taState: MutableState<TA?>,
    private val modelsState: MutableState<List<ApiConfig>>,
    private val editNameState: MutableState<String>,
    private val avatarPathState: MutableState<String>,
    private val avatarOriginalPathState: MutableState<String>,
    private val avatarVersionState: MutableIntState,
    private val agentNameState: MutableState<String>,
    private val taBgUriState: MutableState<String>,
    private val taBgVersionState: MutableIntState,
    private val chatDurationMillisState: MutableState<Long>,
    private val sparkEnabledState: MutableState<Boolean>,
    private val sparkAliveState: MutableState<Boolean>,
    private val sparkStreakState: MutableState<Int>,
    private val loadedState: MutableState<Boolean>
) : FlowCollector<Long> {
    /**
     * The emitted Long is ignored. Every emission, including a repeat of the previous value,
     * triggers a full reload, and emissions are handled one at a time because emit suspends until
     * reload returns.
     */
    override suspend fun emit(value: Long) {
        reload(context, conversationId, conversationState, taState, modelsState, editNameState, avatarPathState, avatarOriginalPathState, avatarVersionState, agentNameState, taBgUriState, taBgVersionState, chatDurationMillisState, sparkEnabledState, sparkAliveState, sparkStreakState, loadedState)
    }
}
