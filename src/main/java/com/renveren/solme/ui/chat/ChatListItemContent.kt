/*
 * Renders one row of the chat LazyColumn: the class holds every setting and shared state handle
 * the rows need, and is itself the item content function the list calls with a LazyItemScope and
 * an index. Each call looks up items[index] and branches on the item kind: time separators become
 * a centered grey timestamp, tool items become a status bubble whose text may gain a count suffix
 * and a scheduler countdown, and message items become bubbles. Messages go through
 * AnimatedMessageItem, checked against AnimatedMessageTracker, or straight to MessageBubble.
 * Handlers are action objects wrapped in remember, so each stays the same object across
 * recompositions until one of its keys changes. The MutableState fields are shared with the
 * caller, so a write through them is seen by the whole screen.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.agent.ToolStatusConfig
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole
import kotlinx.coroutines.CoroutineScope

/**
 * LazyColumn消息列表中每个item的内容渲染
 */
internal class ChatListItemContent(
    private val items: List<ChatListItem>,
    private val streamThinking: Boolean,
    private val conversationId: String?,
    private val onOpenFriendHome: ((String) -> Unit)?,
    private val scrollToMessageId: String?,
    private val recallableMessageIds: Set<String>,
    private val viewModel: ChatViewModel,
    private val thinkingMode: Int,
    private val showThinkingDuration: Boolean,
    private val showTokens: Boolean,
    private val conversationAvatarPath: String?,
    private val showOsConfig: Boolean,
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
    private val bracketPairs: String,
    private val bracketScope: Int,
    private val markdownEnabled: Boolean,
    private val schedulerTasksCache: List<com.renveren.solme.agent.tools.ScheduledTask>,
    private val toolBubbleMini: MutableState<Boolean>,
    private val toolTranslucent: Boolean,
    private val locatedMessageId: MutableState<String?>,
    private val pendingQuoteMessage: MutableState<Message?>,
    private val atBottomLatch: MutableState<Boolean>,
    private val locateJumpPending: MutableState<Boolean>,
    private val messagePopupCount: MutableIntState,
    private val now: MutableState<Long>,
    private val selectedToolCalls: MutableState<List<com.renveren.solme.agent.ToolCallInfo>>,
    private val selectedToolName: MutableState<String>,
    private val showToolStatusDetail: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    // Called once per visible position. index must lie within items, or the lookup below throws.
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
                // Each branch emits exactly one top-level composable, so every row is a single
                // element.
                when (item) {
                    is ChatListItem.TimeSeparatorItem -> {
                        // 时间分隔条 - 灰色文字
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The 24-hour setting is read on every composition, so the separator
                            // follows the device clock format.
                            Text(
                                text = formatTimeSeparator(item.timestamp, DateFormat.is24HourFormat(context), context),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                                fontSize = 11.sp
                            )
                        }
                    }
                    is ChatListItem.ToolItem -> {
                        // 工具执行状态气泡
                        // 获取动态工具状态文本，为空时回退到工具名称
                        val displayText = remember(item.toolName, item.displayStatus, conversationId) {
                            // Without a conversation id there is nothing to resolve a
                            // per-conversation text against, so the raw tool name is shown.
                            // Because of the remember keys, the lookup reruns only when the tool
                            // name, status or conversation changes.
                            if (conversationId != null) {
                                // A null result from resolveDisplayText also falls back to the
                                // tool name.
                                ToolStatusConfig.resolveDisplayText(context, conversationId, item.toolName, item.displayStatus) ?: item.toolName
                            } else {
                                item.toolName
                            }
                        }
                        // A row of merged calls shows its count; for example, displayText
                        // "Searching" with count 3 becomes "Searching x3". A count of 1 or less
                        // adds no suffix.
                        val statusText = if (item.count > 1) "$displayText x${item.count}" else displayText

                        // scheduler_create 成功时追加倒计时显示
                        val bubbleText = if (item.toolName == "scheduler_create" && item.displayStatus == ToolCallStatus.SUCCESS && conversationId != null) {
                            // Reading now.value here makes the row recompose whenever the shared
                            // clock state changes, which keeps the countdown current. The
                            // countdown comes from this item's calls and the cached scheduler task
                            // list.
                            val countdown = computeSchedulerBubbleCountdown(item.calls, schedulerTasksCache, now.value, context)
                            // A null countdown leaves the status text alone. Otherwise a status
                            // "Created" with countdown C reads "Created · C".
                            if (countdown != null) {
                                "$statusText · $countdown"
                            } else {
                                statusText
                            }
                        } else {
                            statusText
                        }

                        // isMini comes from the shared toolBubbleMini state, which every tool
                        // bubble reads, so toggling it on one bubble switches all of them. onClick
                        // is remembered per item and is handed the item and the three detail
                        // states.
                        ToolStatusBubble(
                            text = bubbleText,
                            status = item.displayStatus,
                            isMini = toolBubbleMini.value,
                            onClick = remember(item) { OpenToolStatusDetail(item, selectedToolCalls, selectedToolName, showToolStatusDetail) },
                            onToggleMini = remember(toolBubbleMini) { ToggleToolBubbleMini(toolBubbleMini) },
                            isTranslucent = toolTranslucent
                        )
                    }
                    is ChatListItem.MessageItem -> {
                        // Message rows handle the avatar click, the highlight and the choice
                        // between the animated and the direct path.
                        val message = item.message
                        // Avatar clicks exist only for non-user messages in a known conversation
                        // that has a friend-home callback; in every other case this is null.
                        val avatarClick = if (message.role != MessageRole.USER && conversationId != null) {
                            if (onOpenFriendHome != null) remember(onOpenFriendHome, conversationId) { AvatarClickAction(onOpenFriendHome, conversationId) } else null
                        } else null
                        // Highlighted when the id matches either the scroll target given by the
                        // caller or the shared located id. Reading locatedMessageId.value makes
                        // the row recompose when a locate jump sets or clears it.
                        val isHighlighted = (scrollToMessageId != null && message.id == scrollToMessageId)
                            || (locatedMessageId.value != null && message.id == locatedMessageId.value)

                        // 检查是否需要入场动画
                        val shouldAnimate = message.role == MessageRole.USER || !streamThinking

                        // User messages always animate. Other messages animate only while
                        // streamThinking is false, so with it on they take the direct path below.
                        if (shouldAnimate) {
                            // 使用入场动画
                            val trackingKey = "${conversationId}_${message.id}"
                            // A null conversationId is interpolated as "null", so such messages
                            // share the "null_" prefix. The tracker is queried on every
                            // composition, so a row scrolled back into view can skip replaying its
                            // entrance.
                            val alreadyAnimated = AnimatedMessageTracker.hasAnimated(trackingKey)
                            // conversationId.toString() turns a null id into the text "null", the
                            // same text the tracking key above uses for it.
                            val markAnimated = remember(conversationId, message) { MarkAnimatedAction(conversationId.toString(), message) }
                            // The animated path passes the same settings on to
                            // ChatMessageBubbleContent, plus the recall id set and the shared
                            // states. A missing avatar click becomes an empty lambda here, whereas
                            // the direct path passes null.
                            AnimatedMessageItem(
                                isUser = message.role == MessageRole.USER,
                                alreadyAnimated = alreadyAnimated,
                                markAnimated = markAnimated,
                                // Called directly: the Compose compiler gives a class no composable
                                // function-type bridge, so it cannot be passed as the lambda itself.
                                content = { ChatMessageBubbleContent(
                                    recallableMessageIds, message, viewModel, thinkingMode,
                                    showThinkingDuration, showTokens, conversationAvatarPath,
                                    avatarClick ?: {}, isHighlighted, showOsConfig, conversationId,
                                    context, mergedItems, isStreaming, streamingContent,
                                    streamingThinking, isLoading, chatScope, listState,
                                    bubbleTranslucent, thinkingTranslucent, osTranslucent, tokenTranslucent,
                                    bracketStyleMode, bracketPairs, bracketScope,
                                    markdownEnabled, pendingQuoteMessage, atBottomLatch,
                                    locatedMessageId, locateJumpPending, messagePopupCount
                                ).invoke() }
                            )
                        } else {
                            // 不使用动画：直接渲染
                            val onDelete = if (recallableMessageIds.contains(message.id)) remember(viewModel, message) { RecallMessageAction(viewModel, message) } else null
                            // Here onRecall is set only when the message id is in
                            // recallableMessageIds and is null otherwise. MessagePopupToggle is
                            // remembered without keys, so it keeps the first messagePopupCount it
                            // got for as long as the row stays composed.
                            MessageBubble(
                                message = message,
                                thinkingMode = thinkingMode,
                                showThinkingDuration = showThinkingDuration,
                                showTokens = showTokens,
                                conversationAvatarPath = conversationAvatarPath,
                                onAvatarClick = avatarClick,
                                isHighlighted = isHighlighted,
                                showOsConfig = showOsConfig,
                                // Copying is in the text's own selection menu (SelectableText).
                                onFavorite = remember(conversationId, context, message) { FavoriteMessageAction(conversationId, context, message) },
                                onQuote = remember(conversationId, context, viewModel, message) { QuoteMessageAction(conversationId, viewModel, message, context, pendingQuoteMessage) },
                                onRecall = onDelete,
                                onScrollToMessage = remember(mergedItems, isStreaming, streamingContent, streamingThinking, isLoading, thinkingMode, chatScope, listState, conversationId, viewModel) { LocateMessageAction(mergedItems, thinkingMode, chatScope, conversationId, viewModel, isStreaming, streamingContent, streamingThinking, isLoading, listState, atBottomLatch, locatedMessageId, locateJumpPending) },
                                bubbleTranslucent = bubbleTranslucent,
                                thinkingTranslucent = thinkingTranslucent,
                                osTranslucent = osTranslucent,
                                tokenTranslucent = tokenTranslucent,
                                bracketStyleMode = bracketStyleMode,
                                bracketPairsRaw = bracketPairs,
                                bracketScopeMode = bracketScope,
                                markdownEnabled = markdownEnabled,
                                onPopupOpenedChange = remember { MessagePopupToggle(messagePopupCount) }
                            )
                        }
                    }
                }
    }
}
