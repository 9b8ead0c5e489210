/*
 * Publishes data-change signals to UI observers through hot shared flows, and keeps a set of
 * active conversation ids in a state flow. Producers call the notify methods, which use the
 * non-suspending tryEmit, so they need no coroutine. Collectors subscribe to the read-only flow
 * exposed beside each private mutable one. The visible-conversation id and the active set are
 * separate shared state that callers set and clear themselves.
 */
package com.renveren.solme.data.local

import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 数据变更事件总线：通知 UI 层刷新。
 *
 * 会话、circle 未读和说说互动事件使用 replay = 1、extraBufferCapacity = 1，
 * 新订阅者也能收到最近一次事件；输入状态事件不回放，只缓冲最多 4 条。
 */
object DataChangeNotifier {

    data class ConversationChange(val conversationId: String?)

    /** 当前正在查看的会话 id，未查看任何会话时为 null。 */
    @Volatile
    var currentVisibleConversationId: String? = null

    /**
     * The buffer overflow policy is left at the default SUSPEND, so tryEmit returns false only
     * when slow subscribers already hold both slots (one replay, one extra); the event is then
     * lost.
     */
    private val _conversationChanged = MutableSharedFlow<ConversationChange>(
        replay = 1,
        extraBufferCapacity = 1
    )

    /** 会话变更事件；conversationId 为 null 时不指定具体会话。 */
    val conversationChanged: SharedFlow<ConversationChange> = _conversationChanged.asSharedFlow()

    /** circle 未读变化通知 */
    private val _circleUnreadChanged = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1)
    val circleUnreadChanged: SharedFlow<Unit> = _circleUnreadChanged.asSharedFlow()

    /** 说说互动变化通知 */
    private val _circleInteractionsChanged = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1)
    val circleInteractionsChanged: SharedFlow<Unit> = _circleInteractionsChanged.asSharedFlow()

    /** 对方正在输入 */
    data class TypingEvent(val conversationId: String, val isTyping: Boolean)

    /**
     * With replay 0 and no subscriber, tryEmit returns true but the event is dropped; the four
     * slots only absorb bursts while a collector is busy.
     */
    private val _typingChanged = MutableSharedFlow<TypingEvent>(
        replay = 0,
        extraBufferCapacity = 4
    )
    val typingChanged: SharedFlow<TypingEvent> = _typingChanged.asSharedFlow()

    fun notifyConversationChanged() {
        notifyConversationChanged(null)
    }

    fun notifyConversationChanged(conversationId: String?) {
        // A true result with subscriptionCount 0 means the change was kept only as the replay
        // value for the next subscriber.
        val emitResult = _conversationChanged.tryEmit(ConversationChange(conversationId))
        SolmeLog.d(
            TAG,
            "notifyConversationChanged: convId=$conversationId, emitResult=$emitResult, " +
                "subscribers=${_conversationChanged.subscriptionCount.value}",
        )
    }

    fun notifyCircleUnreadChanged() {
        // Unit carries no data, so collectors treat each emission as a signal to reload; the emit
        // result is not checked here.
        _circleUnreadChanged.tryEmit(Unit)
    }

    fun notifyCircleInteractionsChanged() {
        _circleInteractionsChanged.tryEmit(Unit)
    }

    fun notifyTypingChanged(conversationId: String, isTyping: Boolean) {
        val emitResult = _typingChanged.tryEmit(TypingEvent(conversationId, isTyping))
        SolmeLog.d("DataChangeNotifier", "notifyTypingChanged: convId=$conversationId, isTyping=$isTyping, emitResult=$emitResult")
    }

    /** 当前处于活动状态的会话 id 集合。 */
    private val _activeConversations = MutableStateFlow<Set<String>>(emptySet())
    val activeConversations: StateFlow<Set<String>> = _activeConversations

    fun markConversationActive(conversationId: String) {
        // Each call stores a new immutable set; adding an id already present gives an equal set,
        // and StateFlow skips equal values, so collectors are not woken.
        _activeConversations.value = _activeConversations.value + conversationId
    }

    fun markConversationInactive(conversationId: String) {
        // Removing an id that is not present likewise leaves an equal set and triggers no
        // emission.
        _activeConversations.value = _activeConversations.value - conversationId
    }

    fun isConversationActive(conversationId: String): Boolean {
        // Reads the current snapshot without suspending, so the answer reflects only the last mark
        // call seen.
        return conversationId in _activeConversations.value
    }

    private const val TAG = "DataChangeNotifier"
}
