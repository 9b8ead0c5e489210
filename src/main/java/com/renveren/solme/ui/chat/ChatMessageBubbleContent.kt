/*
 * Renders one chat message by building its action callbacks and handing them, with the display
 * settings, to MessageBubble. Each callback is cached with remember, keyed on the inputs it
 * captures. Recall is offered only for ids in recallableMessageIds. The callbacks share state with
 * the chat screen through the MutableState holders passed in: quoting writes pendingQuoteMessage,
 * scrolling uses atBottomLatch, locatedMessageId and locateJumpPending, and popup open/close
 * adjusts messagePopupCount.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.renveren.solme.data.model.Message
import kotlinx.coroutines.CoroutineScope

// 单条消息的气泡内容：组装各回调后渲染 MessageBubble。
internal class ChatMessageBubbleContent(
    private val recallableMessageIds: Set<String>,
    private val message: com.renveren.solme.data.model.Message,
    private val viewModel: ChatViewModel,
    private val thinkingMode: Int,
    private val showThinkingDuration: Boolean,
    private val showTokens: Boolean,
    private val conversationAvatarPath: String?,
    private val avatarClick: () -> Unit,
    private val isHighlighted: Boolean,
    private val showOsConfig: Boolean,
    private val conversationId: String?,
    private val context: Context,
    private val mergedItems: List<ChatListItem>,
    private val isStreaming: State<Boolean>,
    private val streamingContent: State<String>,
    private val streamingThinking: State<String>,
    private val isLoading: State<Boolean>,
    private val chatScope: CoroutineScope,
    private val listState: LazyListState,
    private val bubbleTranslucent: Boolean,
    private val thinkingTranslucent: Boolean,
    private val osTranslucent: Boolean,
    private val tokenTranslucent: Boolean,
    private val bracketStyleMode: Int,
    private val bracketPairs: String?,
    private val bracketScope: Int,
    private val markdownEnabled: Boolean,
    private val pendingQuoteMessage: MutableState<com.renveren.solme.data.model.Message?>,
    private val atBottomLatch: MutableState<Boolean>,
    private val locatedMessageId: MutableState<String?>,
    private val locateJumpPending: MutableState<Boolean>,
    private val messagePopupCount: MutableIntState,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        // 仅可撤回的消息提供撤回回调
        val isInvalidAgentResearcherRecall = message.id in recallableMessageIds
        // Null means MessageBubble receives no recall action for this message.
        val recallCallback: (() -> Unit)? =
            if (isInvalidAgentResearcherRecall) {
                // Keyed on viewModel and message, so a new Message instance gets a new action,
                // while recomposition with the same one reuses it.
                remember(viewModel, message) { RecallMessageAction(viewModel, message) }
            } else {
                null
            }
        // ref 稳定：用 remember 缓存，避免 LazyColumn item 重组时创建新 lambda（Compose stability 陷阱）
        val favoriteCallback = remember(context, conversationId, message) {
            FavoriteMessageAction(conversationId, context, message)
        }
        // remember：避免 LazyColumn item 重组时创建新 lambda（Compose stability 陷阱）
        val quoteCallback = remember(context, conversationId, viewModel, message) {
            // pendingQuoteMessage is not a key because the same state holder is passed each time,
            // and the action writes through it.
            QuoteMessageAction(conversationId, viewModel, message, context, pendingQuoteMessage)
        }
        // The keys are the State holders themselves, not their values, so streaming text updates
        // do not rebuild this callback. ChatScrollToTarget reads .value only when a scroll is
        // requested, and a new mergedItems list or thinkingMode does rebuild it.
        val scrollToTarget = remember(mergedItems, isStreaming, streamingContent, streamingThinking, isLoading, thinkingMode, chatScope, listState, conversationId, viewModel) {
            ChatScrollToTarget(mergedItems, thinkingMode, chatScope, conversationId, viewModel, isStreaming, streamingContent, streamingThinking, isLoading, listState, atBottomLatch, locatedMessageId, locateJumpPending)
        }
        // With no keys, the listener is created once per composition of this item and keeps the
        // messagePopupCount it first received.
        val messagePopupListener = remember { PopupCountListener(messagePopupCount) }
        // onRecall may be null, and all other callbacks are always non-null.
        MessageBubble(
            message = message,
            thinkingMode = thinkingMode,
            showThinkingDuration = showThinkingDuration,
            showTokens = showTokens,
            conversationAvatarPath = conversationAvatarPath,
            onAvatarClick = avatarClick,
            isHighlighted = isHighlighted,
            showOsConfig = showOsConfig,
            onFavorite = favoriteCallback,
            onQuote = quoteCallback,
            onRecall = recallCallback,
            onScrollToMessage = scrollToTarget,
            bubbleTranslucent = bubbleTranslucent,
            thinkingTranslucent = thinkingTranslucent,
            osTranslucent = osTranslucent,
            tokenTranslucent = tokenTranslucent,
            bracketStyleMode = bracketStyleMode,
            bracketPairsRaw = bracketPairs,
            bracketScopeMode = bracketScope,
            markdownEnabled = markdownEnabled,
            onPopupOpenedChange = messagePopupListener,
        )
    }
}
