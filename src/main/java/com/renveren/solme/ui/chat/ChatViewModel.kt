/*
 * Runs the chat screen for one conversation at a time. Pages of messages are read from that
 * conversation's workspace ConversationStore into public StateFlows, and user messages are saved
 * back the same way. A reply goes sendMessage → executeLlmCall → runLlmCall, which builds the
 * system prompt and history, then streams through the LLM client, with tool rounds when the agent
 * is on. Finished lines are saved as separate assistant messages through processSegmentSplit and
 * saveSegment. Replies run in appScope and share per-reply fields (thinking timestamps, the cached
 * store). executeLlmCall resets the timestamps at the start of each reply, and afterwards token
 * usage, the token ring, mood and unread count are updated.
 */
package com.renveren.solme.ui.chat

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renveren.solme.R
import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolRegistry
import com.renveren.solme.agent.skills.SkillsManager
import com.renveren.solme.data.circle.CircleScheduler
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.SessionInstructionStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.sticker.StickerConfig
import com.renveren.solme.data.local.sticker.StickerVision
import com.renveren.solme.data.local.memory.HistoryTimestamp
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.local.memory.MemoryScheduler
import com.renveren.solme.data.local.memory.entity.MessageEntity
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.model.MoodState
import com.renveren.solme.data.prompt.DefaultTemplates
import com.renveren.solme.data.remote.BaseLLMClient
import com.renveren.solme.data.remote.ContextLimit
import com.renveren.solme.data.remote.LLMClientFactory
import com.renveren.solme.data.remote.OpenAIChatMessage
import com.renveren.solme.data.remote.OpenAIContentPart
import com.renveren.solme.data.remote.OpenAIImageUrl
import com.renveren.solme.data.remote.UnifiedMessage
import com.renveren.solme.data.remote.UnifiedTool
import com.renveren.solme.data.remote.UnifiedToolCall
import com.renveren.solme.data.usage.AppUsageTracker
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.settings.ChatSettingsManager
import com.renveren.solme.util.FileLogger
import com.renveren.solme.util.ImageUtils
import com.renveren.solme.util.SolmeLog

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * What processSegmentSplit leaves: the unsplit tail still streaming, the number of segments
 * saved so far, and the first segment saved by this call (empty when none).
 */
data class SegmentSplitResult(
    val remaining: String,
    val newIndex: Int,
    val firstSegment: String
)

/**
 * 聊天页的 ViewModel：一个会话的消息（来自该 TA 工作区的 ConversationStore）、发送、流式回复、
 * 分段与打字停顿、Agent 工具轮次、引用 / 撤回，以及上下文 token 环的数据。
 *
 * 回复在 appScope 中运行，离开聊天页后仍会完成并落库；回到聊天页时由
 * DataChangeNotifier.activeConversations 恢复 loading 状态。
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * PAGE_SIZE is also the number of recent rows runLlmCall reads when it infers the mood of a
     * finished reply.
     */
    companion object {
        private const val TAG = "ChatViewModel"
        /** 打开会话时加载的最近消息条数，与向上翻页的批量一致。 */
        private const val PAGE_SIZE = 120
    }

    val context: Context = application.applicationContext

    /** 不随页面销毁的作用域：回复在这里完成，离开聊天页也不会中断。 */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * These flows are public and mutable, so anything holding this ViewModel can write them. The
     * finally block of executeLlmCall clears _isLoading, _isStreaming, _streamingContent and
     * _streamingThinking.
     */
    val _messages = MutableStateFlow<List<Message>>(emptyList())
    val _isLoading = MutableStateFlow(false)
    val _isStreaming = MutableStateFlow(false)
    /**
     * Holds reply text that has not been saved yet. saveSegment empties it before a typing pause,
     * and processSegmentSplit leaves the unsplit tail in it.
     */
    val _streamingContent = MutableStateFlow("")
    val _streamingThinking = MutableStateFlow("")
    /**
     * A localized message. openConversation and sendMessage clear it; runLlmCall sets it when
     * there is no API config or the reply is empty; executeLlmCall sets it when a request fails.
     */
    val _error = MutableStateFlow<String?>(null)
    val _currentConversationId = MutableStateFlow<String?>(null)
    val _proactiveTypingConvId = MutableStateFlow<String?>(null)
    /**
     * Backs the contextTokens property, so writing either one changes the other.
     */
    val _currentContextTokens = MutableStateFlow(0)
    val _currentContextWindow = MutableStateFlow(0)
    /**
     * Passed to applyContextDisplay before each request as the last real input count.
     */
    val _lastActualInputTokens = MutableStateFlow<Int?>(null)
    val _lastCacheHitRate = MutableStateFlow<Int?>(null)
    val _cacheHitRate = MutableStateFlow<Int?>(null)
    /**
     * While true, sendMessage still saves the user message but makes no model call, and it sets
     * messagesSentWhilePaused instead.
     */
    val _llmPaused = MutableStateFlow(false)

    /** Agent 模式下待发送的引用（非 Agent 模式由聊天页自己持有）。 */
    val _quotedMessage = MutableStateFlow<Message?>(null)

    /** 等消息列表刷新后再显示到 token 环上的输入 token 数。 */
    var _pendingInputTokens: Int? = null

    /** 上下文 token 环的当前值；与 _currentContextTokens、setContextTokens() 是同一个值。 */
    var contextTokens: Int
        get() = _currentContextTokens.value
        // Renamed on the JVM only: setContextTokens(Int) is the function below.
        @JvmName("assignContextTokens")
        set(value) { _currentContextTokens.value = value }

    /** 已加载到列表中最早一条消息的 seq，向上翻页从这里继续。 */
    var oldestLoadedSeq: Long = 0L

    /** 最近一次直接重载消息的时间；之后 500ms 内的会话变更事件不再重复重载。 */
    var lastDirectReloadAt: Long = 0L

    /** LLM 暂停期间发过消息，恢复后需要补一次回复。 */
    var messagesSentWhilePaused: Boolean = false

    /**
     * A single cached store, paired with the conversation id it was built for. ensureStore
     * replaces both together whenever a different conversation is asked for.
     */
    private var store: ConversationStore? = null
    private var storeConversationId: String? = null
    /**
     * Epoch milliseconds of the first thinking delta and of the first content delta after it. A
     * value of 0 means not seen yet. executeLlmCall resets both for every reply.
     */
    private var thinkingStartAt = 0L
    private var thinkingEndAt = 0L
    /**
     * Used to turn the images column to and from a JSON list of paths, and to size tool
     * definitions when estimating tokens.
     */
    private val gson = Gson()

    /**
     * Each of these three flows restarts its emitter whenever the current conversation id changes.
     * transformLatest cancels the previous conversation's emitter when a new id arrives. Eagerly
     * starts them when the ViewModel is built, before any screen collects them.
     */
    val activeToolCall: StateFlow<ToolCallInfo?> = _currentConversationId
        .transformLatest { activeToolCallEmit(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val toolCallHistory: StateFlow<List<ToolCallInfo>> = _currentConversationId
        .transformLatest { toolCallHistoryEmit(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val triggeringMessageId: StateFlow<String?> = _currentConversationId
        .transformLatest { triggeringMessageIdEmit(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * All five collectors run in viewModelScope and stop when the ViewModel is cleared. Replies in
     * appScope are not tied to that scope.
     */
    init {
        AnimatedMessageTracker.init(context)
        viewModelScope.launch { DataChangeNotifier.activeConversations.collect(StreamingResetCollector(this@ChatViewModel)) }
        viewModelScope.launch { DataChangeNotifier.typingChanged.collect(TypingEventCollector(this@ChatViewModel)) }
        viewModelScope.launch { DataChangeNotifier.conversationChanged.collect(ConversationChangeCollector(this@ChatViewModel)) }
        viewModelScope.launch { MemoryScheduler.messageUpdated.collect(MessageUpdatedCollector(this@ChatViewModel)) }
        viewModelScope.launch { _messages.collect(PendingTokensCollector(this@ChatViewModel)) }
    }

    // ── Conversation ────────────────────────────────────────────────────

    /**
     * 打开会话：加载最近的消息，把记忆调度绑定到这个会话，开始计聊天时长。
     * 同一会话重复打开不做任何事。
     */
    fun openConversation(conversationId: String) {
        // Returning early for the same id means reopening a conversation keeps its list, quote and
        // error as they are.
        if (_currentConversationId.value == conversationId) return
        _currentConversationId.value = conversationId
        // The old list, quote and error are cleared before loading, so the previous conversation's
        // content is not shown while the new one loads.
        _messages.value = emptyList()
        _quotedMessage.value = null
        _error.value = null
        // A reply still running in appScope keeps the loading state; StreamingResetCollector
        // clears it once the conversation leaves the active set.
        val active = DataChangeNotifier.isConversationActive(conversationId)
        _isLoading.value = active
        if (!active) {
            _isStreaming.value = false
            _streamingContent.value = ""
            _streamingThinking.value = ""
        }
        // The order matters here. The store must exist before the reload and before memory
        // binding. bindMemory runs only when ensureStore found the conversation, and the token
        // estimate comes last.
        viewModelScope.launch {
            DataStore.markConversationRead(context, conversationId)
            val convStore = ensureStore(conversationId)
            reloadMessagesDirectly(conversationId)
            if (convStore != null) bindMemory(conversationId, convStore)
            showContextEstimate(conversationId)
        }
    }

    /**
     * Returns silently when the conversation record is missing. Scheduler errors are logged and
     * swallowed, so opening the conversation still finishes.
     */
    private fun bindMemory(conversationId: String, convStore: ConversationStore) {
        val conv = DataStore.getConversationById(context, conversationId) ?: return
        try {
            // Leaving another conversation flushes its memory before the scheduler follows this one.
            val previous = MemoryScheduler.currentConversationId
            if (previous != null && previous != conversationId) MemoryScheduler.onSwitchConversation()
            MemoryScheduler.bindWorkspace(conv.taId, workspaceFolderOf(conv), convStore, conversationId)
        } catch (e: Exception) {
            SolmeLog.e(TAG, "bind memory scheduler failed", e)
        }
    }

    /** 工作区文件夹：TA 的 workspaceFolder，其次会话标题，再次会话 id。 */
    private fun workspaceFolderOf(conv: Conversation): String {
        // A blank taId skips the TA lookup. For example, a TA with a blank workspaceFolder in a
        // conversation with a blank title gives the conversation id as the folder.
        val ta = conv.taId.takeIf { it.isNotBlank() }?.let { DataStore.getTAById(context, it) }
        return ta?.workspaceFolder?.takeIf { it.isNotBlank() }
            ?: conv.title.takeIf { it.isNotBlank() }
            ?: conv.id
    }

    /** 该会话所在工作区的 ConversationStore；会话不存在时为 null。 */
    suspend fun ensureStore(conversationId: String): ConversationStore? {
        // The cache only hits when the id matches and a store was kept. Otherwise the store is
        // built on the IO dispatcher and ensureSession is given the conversation title. A missing
        // conversation returns null and leaves the cache as it was.
        if (storeConversationId == conversationId) store?.let { return it }
        val conv = DataStore.getConversationById(context, conversationId) ?: return null
        val created = withContext(Dispatchers.IO) {
            val dir = WorkspaceManager.getTAFolder(context, workspaceFolderOf(conv))
            ConversationStore.forWorkspace(context, dir).also { it.ensureSession(conversationId, conv.title) }
        }
        store = created
        storeConversationId = conversationId
        return created
    }

    /** 最近一页消息（按时间正序），并记下最早一条的 seq 供向上翻页。 */
    suspend fun loadMessagesForUi(conversationId: String): List<Message> {
        val convStore = ensureStore(conversationId) ?: return emptyList()
        val entities = convStore.getRecentMessages(conversationId, PAGE_SIZE)
        // oldestLoadedSeq moves only while this conversation is still current, so a load for
        // another id cannot move the paging cursor. An empty page sets it to 0, which stops
        // loadOlderMessages.
        if (_currentConversationId.value == conversationId) oldestLoadedSeq = entities.firstOrNull()?.seq ?: 0L
        return entities.map { it.toUiMessage() }
    }

    /** 直接从库里重载消息列表（自己刚写入时用，不等会话变更事件）。 */
    suspend fun reloadMessagesDirectly(conversationId: String) {
        val loaded = loadMessagesForUi(conversationId)
        // A switch to another conversation while loading must not show this one's messages.
        if (_currentConversationId.value != conversationId) return
        // Setting lastDirectReloadAt before publishing the list lets the change-event path skip
        // its duplicate reload.
        lastDirectReloadAt = System.currentTimeMillis()
        _messages.value = loaded
    }

    /** 列表滚到顶时加载更早的一批消息，接在现有列表前面。 */
    fun loadOlderMessages() {
        val conversationId = _currentConversationId.value ?: return
        // A seq of 1 or lower, including 0 when nothing is loaded, ends paging.
        if (oldestLoadedSeq <= 1L) return
        viewModelScope.launch {
            val older = loadOlderMessagesBatch(conversationId)
            // Results are dropped if the batch is empty or the user switched conversations during
            // the load.
            if (older.isEmpty() || _currentConversationId.value != conversationId) return@launch
            oldestLoadedSeq = older.first().seq
            // Rows already in the list are dropped by id, so an overlapping batch adds no
            // duplicates. The older rows go in front, and oldestLoadedSeq is taken from the first
            // row of the batch.
            val known = _messages.value.map { it.id }.toSet()
            _messages.value = older.map { it.toUiMessage() }.filter { it.id !in known } + _messages.value
        }
    }

    /** 载入目标消息前后各 60 条（引用远跳：目标不在已加载的列表中）。 */
    fun loadMessagesAround(conversationId: String, targetId: String) {
        viewModelScope.launch {
            // An unknown target id leaves the list unchanged.
            val seq = loadTargetSeq(conversationId, targetId) ?: return@launch
            val window = loadMessageWindow(conversationId, seq)
            if (window.isEmpty() || _currentConversationId.value != conversationId) return@launch
            // The window replaces the list instead of being merged into it. Paging then continues
            // from the window's first row.
            oldestLoadedSeq = window.first().seq
            lastDirectReloadAt = System.currentTimeMillis()
            _messages.value = window.map { it.toUiMessage() }
        }
    }

    /**
     * The row id becomes the string id, and recallUserMessage parses it back with toLongOrNull.
     * Any role other than "user" or "assistant" maps to SYSTEM. The images column is decoded as a
     * JSON list of paths.
     */
    private fun MessageEntity.toUiMessage(): Message = Message(
        id = id.toString(),
        conversationId = sessionId,
        role = when (role) {
            "user" -> MessageRole.USER
            "assistant" -> MessageRole.ASSISTANT
            else -> MessageRole.SYSTEM
        },
        content = content,
        timestamp = createdAt,
        tokenCount = tokenCount,
        inputTokens = inputTokens,
        outputTokens = outputTokens,
        thinkingTokens = thinkingTokens,
        thinkingContent = thinkingContent,
        thinkingDurationMs = thinkingDurationMs,
        osContent = osContent,
        images = images?.let { json ->
            try {
                gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type)
            } catch (_: Exception) {
                // Malformed images JSON gives null instead of throwing, so one bad row does not
                // stop the whole page from loading.
                null
            }
        },
        messageType = messageType,
        stickerId = stickerId
    )

    // ── Saving ──────────────────────────────────────────────────────────

    /** 写入一条消息并返回带库内 id 的消息；会话的最后一条消息预览随之更新。 */
    suspend fun saveMessageToStore(
        conversationId: String,
        role: MessageRole,
        content: String,
        stickerId: String? = null,
    ): Message = saveMessageToStore(
        Message(
            id = "",
            conversationId = conversationId,
            role = role,
            content = content,
            stickerId = stickerId
        )
    )

    /**
     * If no store is found, nothing is saved and the message comes back unchanged, with whatever
     * id the caller gave it.
     */
    suspend fun saveMessageToStore(message: Message): Message {
        val convStore = ensureStore(message.conversationId)
            ?: return message
        val rowId = convStore.appendMessage(
            sessionId = message.conversationId,
            role = message.role,
            content = message.content,
            thinkingContent = message.thinkingContent,
            osContent = message.osContent,
            tokenCount = message.tokenCount,
            inputTokens = message.inputTokens,
            outputTokens = message.outputTokens,
            thinkingTokens = message.thinkingTokens,
            thinkingDurationMs = message.thinkingDurationMs,
            images = message.images?.let { gson.toJson(it) },
            messageType = message.messageType,
            stickerId = message.stickerId
        )
        // The preview is the first 50 characters with newlines turned into spaces, so "Hi\nthere"
        // becomes "Hi there". updatedAt is bumped too, and all of this runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            DataStore.getConversationById(context, message.conversationId)?.let { conv ->
                DataStore.saveConversation(
                    context,
                    conv.copy(lastMessage = message.content.take(50).replace("\n", " "), updatedAt = System.currentTimeMillis())
                )
            }
        }
        // The returned copy carries the database row id in place of any id the caller set, such as
        // the UUID from saveSegment. sendMessage passes this id to ToolCallHistoryStore.
        return message.copy(id = rowId.toString())
    }

    // ── Sending ─────────────────────────────────────────────────────────

    fun setQuotedMessage(message: Message) {
        _quotedMessage.value = message
    }

    fun clearQuotedMessage() {
        _quotedMessage.value = null
    }

    /**
     * 发送一条文字消息（可带引用），然后请求 TA 回复。空白文本不发送。
     */
    fun sendMessage(text: String, quote: Message? = null) {
        // Needs an open conversation. Blank text is dropped before any work starts.
        val conversationId = _currentConversationId.value ?: return
        if (text.isBlank()) return
        // Runs in appScope, so leaving the chat screen does not cancel the save or the reply.
        appScope.launch {
            // With a quote, the combined text from buildQuotedContent is what gets stored and sent
            // to the model.
            val content = if (quote != null) buildQuotedContent(context, quote, text) else text
            val isPaused = _llmPaused.value
            // While paused, no reply will stream, so the loading state and the active mark are not
            // set.
            if (!isPaused) {
                _isLoading.value = true
                DataChangeNotifier.markConversationActive(conversationId)
                _streamingThinking.value = ""
                _streamingContent.value = ""
            }
            _error.value = null
            // The user message is saved and the list reloaded before the model call, because
            // runLlmCall reads its context from the store.
            val userMessage = saveMessageToStore(conversationId, MessageRole.USER, content)
            // Tool calls of the reply attach to this message.
            ToolCallHistoryStore.setTriggeringMessageId(conversationId, userMessage.id)
            reloadMessagesDirectly(conversationId)
            val userMessageTime = System.currentTimeMillis()
            // The same timestamp is used for both the last-user-message time and the mood update.
            DataStore.updateLastUserMessageTime(context, conversationId, userMessageTime)
            DataStore.updateMoodOnUserMessage(context, conversationId, userMessageTime, content)
            AppUsageTracker.onChatActivity()
            CircleScheduler.recordUserChat(context, conversationId)
            if (!isPaused) {
                executeLlmCall(conversationId)
            } else {
                messagesSentWhilePaused = true
            }
        }
    }

    /**
     * 撤回一条用户消息：从库中删除并刷新列表。
     */
    fun recallUserMessage(id: String) {
        val conversationId = _currentConversationId.value ?: return
        // Ids that are not numeric are ignored, because only saved rows have numeric ids.
        val rowId = id.toLongOrNull() ?: return
        viewModelScope.launch {
            val convStore = ensureStore(conversationId) ?: return@launch
            convStore.deleteMessage(rowId)
            // Clears the quote when it points at the deleted message, so a removed message cannot
            // be sent as a quote.
            if (_quotedMessage.value?.id == id) _quotedMessage.value = null
            reloadMessagesDirectly(conversationId)
            // Notifies observers so other screens watching this conversation refresh too.
            DataChangeNotifier.notifyConversationChanged(conversationId)
        }
    }

    // ── Streaming helpers ───────────────────────────────────────────────

    fun onThinkingDelta() {
        _isStreaming.value = true
        // Only the first thinking delta of a reply sets the start; later deltas leave it
        // unchanged.
        if (thinkingStartAt == 0L) thinkingStartAt = System.currentTimeMillis()
    }

    fun onContentDelta() {
        _isStreaming.value = true
        // The first text after thinking ends the thinking time.
        if (thinkingStartAt != 0L && thinkingEndAt == 0L) thinkingEndAt = System.currentTimeMillis()
    }

    /** 本次回复的思考耗时；没有思考内容时为 null。 */
    fun thinkingDurationMs(): Long? {
        // For example, a start of 10 000 and an end of 12 500 give 2 500 ms. If content has not
        // started yet, the time is measured up to now.
        if (thinkingStartAt == 0L) return null
        val end = if (thinkingEndAt != 0L) thinkingEndAt else System.currentTimeMillis()
        return end - thinkingStartAt
    }

    fun setContextTokens(tokens: Int) {
        contextTokens = tokens
    }

    /**
     * 分段发送：开启分段时，把流式文本中已完整的行（最后一个换行之前）切成段，每段存成一条 TA 消息，
     * 段与段之间按打字延迟停顿；未完整的尾巴留在流式气泡里。代码块未闭合时不切。
     */
    suspend fun processSegmentSplit(
        currentSegment: String,
        segmentEnabled: Boolean,
        typingDelayEnabled: Boolean,
        typingDelayAdaptive: Boolean,
        typingDelayMs: Int,
        conversationId: String,
        thinkingText: String,
        segmentIndex: Int
    ): SegmentSplitResult {
        // With splitting off, the text and the index come back unchanged.
        if (!segmentEnabled) return SegmentSplitResult(currentSegment, segmentIndex, "")
        val lastBreak = currentSegment.lastIndexOf('\n')
        // Without a newline no line is complete, so nothing is saved yet.
        if (lastBreak < 0) return SegmentSplitResult(currentSegment, segmentIndex, "")
        // For example, "Hi\nthere\npar" has its last break at index 8, so complete is "Hi\nthere"
        // and the tail "par" keeps streaming.
        val complete = currentSegment.substring(0, lastBreak)
        // An odd number of fences means a code block is still open; it stays in one piece.
        if (complete.split("```").size % 2 == 0) return SegmentSplitResult(currentSegment, segmentIndex, "")
        val remaining = currentSegment.substring(lastBreak + 1)
        // Each piece is saved in order, and the index grows once per saved segment, so the next
        // call continues the numbering.
        val segments = Conversation.splitIntoSegments(complete)
        var index = segmentIndex
        var first = ""
        for (segment in segments) {
            saveSegment(conversationId, segment, index, thinkingText, typingDelayEnabled, typingDelayAdaptive, typingDelayMs, null)
            // first is set only when a segment is saved at index 0, so calls made after the
            // reply's first segment return it empty.
            if (index == 0) first = segment
            index++
        }
        return SegmentSplitResult(remaining, index, first)
    }

    /**
     * 存一段 TA 消息：第 0 段带思考内容和思考耗时；非首段在打字延迟开启时先停顿。
     */
    private suspend fun saveSegment(
        conversationId: String,
        segment: String,
        index: Int,
        thinkingText: String,
        typingDelayEnabled: Boolean,
        typingDelayAdaptive: Boolean,
        typingDelayMs: Int,
        usage: ReplyUsage?
    ) {
        // The pause happens only between segments. The streaming bubble is emptied first, and the
        // delay comes from the segment text, the adaptive flag and typingDelayMs.
        if (index > 0 && typingDelayEnabled) {
            _streamingContent.value = ""
            delay(Conversation.calculateTypingDelay(segment, typingDelayAdaptive, typingDelayMs))
        }
        // Only the first segment of a reply carries the thinking text and its duration. Blank
        // thinking is stored as null.
        val withThinking = index == 0 && thinkingText.isNotBlank()
        saveMessageToStore(
            Message(
                id = UUID.randomUUID().toString(),
                conversationId = conversationId,
                role = MessageRole.ASSISTANT,
                content = segment,
                thinkingContent = if (withThinking) thinkingText else null,
                thinkingDurationMs = if (withThinking) thinkingDurationMs() else null,
                tokenCount = usage?.total,
                inputTokens = usage?.input,
                outputTokens = usage?.output,
                thinkingTokens = usage?.thinking
            )
        )
        // The list is reloaded after every segment, so segments appear one at a time.
        reloadMessagesDirectly(conversationId)
    }

    /**
     * Token counts for one reply. runLlmCall attaches them only to the last tail segment.
     */
    private class ReplyUsage(val total: Int?, val input: Int?, val output: Int?, val thinking: Int?)

    // ── The LLM call ────────────────────────────────────────────────────

    /**
     * 请求 TA 回复当前会话：组装 system prompt 与上下文，流式接收（Agent 模式下带工具轮次），
     * 按分段落库，最后记录 token 用量、刷新 token 环与心情。
     */
    suspend fun executeLlmCall(conversationId: String) {
        /**
         * Marks the conversation loading and active before any work starts, and resets the
         * thinking timestamps for this reply.
         */
        _isLoading.value = true
        DataChangeNotifier.markConversationActive(conversationId)
        thinkingStartAt = 0L
        thinkingEndAt = 0L
        try {
            runLlmCall(conversationId)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown, so it ends the call instead of showing up as a failed
            // request.
            throw e
        } catch (e: Exception) {
            SolmeLog.e(TAG, "[$conversationId] LLM call failed", e)
            // For HTTP failures the log gets the request URL and status code. Other failures log
            // an empty URL and a null code.
            val http = e as? HttpException
            FileLogger.logApiError(http?.response()?.raw()?.request?.url?.toString().orEmpty(), e.message.orEmpty(), http?.code())
            _error.value = context.getString(R.string.chat_request_failed, e.message ?: context.getString(R.string.common_unknown_error))
        } finally {
            // This block runs on success, failure and cancellation, so the screen never stays in
            // the loading state. Marking the conversation inactive and notifying lets other
            // observers reload.
            _isLoading.value = false
            _isStreaming.value = false
            _streamingContent.value = ""
            _streamingThinking.value = ""
            DataChangeNotifier.markConversationInactive(conversationId)
            DataChangeNotifier.notifyConversationChanged(conversationId)
        }
    }

    private suspend fun runLlmCall(conversationId: String) {
        // A missing conversation ends the call silently.
        val conv = DataStore.getConversationById(context, conversationId) ?: return
        val ta = conv.taId.takeIf { it.isNotBlank() }?.let { DataStore.getTAById(context, it) }
        // The API config is looked up on the conversation first, then on its TA, then the default.
        val apiConfig = conv.apiConfigId.takeIf { it.isNotBlank() }?.let { DataStore.getApiConfigById(context, it) }
            ?: ta?.apiConfigId?.takeIf { it.isNotBlank() }?.let { DataStore.getApiConfigById(context, it) }
            ?: DataStore.getDefaultApiConfig(context)
        // With no config at all, an error is shown and nothing is sent.
        if (apiConfig == null) {
            _error.value = context.getString(R.string.chat_request_failed, context.getString(R.string.common_unknown_error))
            return
        }
        val convStore = ensureStore(conversationId) ?: return
        val folder = workspaceFolderOf(conv)
        val agentEnabled = MemoryConfig.isAgentEnabled(context, conversationId)
        // When the agent is on and tool history is not kept, the history is cleared at the start
        // of each reply.
        if (agentEnabled && !MemoryConfig.isKeepToolStatusHistory(context, conversationId)) {
            ToolCallHistoryStore.clearHistory(conversationId)
        }

        // Context window: trimmed turns go to the memory flush.
        val maxTurns = MemoryConfig.getMaxContextTurns(context, conversationId)
        // The token cap combines the per-conversation setting with the input limit computed for
        // the model config.
        val maxTokens = ContextLimit.effectiveMaxTokens(
            MemoryConfig.getMaxContextTokens(context, conversationId),
            ContextLimit.computeInputLimit(apiConfig)
        )
        val load = convStore.loadContextForLlm(conversationId, maxTurns, maxTokens)
        // Trimmed messages are handed to the memory scheduler. If that fails, the error is logged
        // and the reply continues.
        if (load.trimmed) {
            try {
                MemoryScheduler.onContextTrimmed(conversationId, load.trimmedMessages)
            } catch (e: Exception) {
                SolmeLog.e(TAG, "onContextTrimmed failed", e)
            }
        }

        val tools = if (agentEnabled) ToolRegistry.getEnabledTools(context, conversationId) else emptyList()
        // The system prompt and the history are built from the same kept list. The prompt uses
        // that list for time awareness.
        val systemPrompt = buildSystemPrompt(conv, folder, conversationId, agentEnabled, tools, load.keptMessages)
        val history = buildHistory(conversationId, load.keptMessages, apiConfig)
        // The system message goes first, then the history, all converted into the unified form the
        // clients take.
        val unified = (listOf(OpenAIChatMessage(role = "system", content = systemPrompt)) + history)
            .map { it.toUnifiedMessage() }

        // Before streaming, the token ring shows an estimate of the messages plus the tool
        // definitions.
        applyContextDisplay(estimateContextTokens(unified, tools), apiConfig, _lastActualInputTokens.value)

        // Thinking is requested only when neither the API config nor the per-conversation setting
        // turns it off.
        val thinkingEnabled = apiConfig.thinkingMode != ApiConfig.THINKING_OFF &&
            ChatSettingsManager.getThinkingMode(context, conversationId) != ChatSettingsManager.THINKING_OFF
        val segmentEnabled = conv.segmentEnabled
        // These mutable holders are handed to the collectors and read back after collect returns.
        // segmentIndex starts at 0 and ends as the number of segments saved for this reply.
        val currentSegment = Ref.ObjectRef<String>().apply { element = "" }
        val thinkingText = Ref.ObjectRef<String>().apply { element = "" }
        val segmentIndex = Ref.IntRef()
        val firstSegmentContent = Ref.ObjectRef<String>().apply { element = "" }
        val totalTokens = Ref.ObjectRef<Int?>()
        val inputTokens = Ref.ObjectRef<Int?>()
        val outputTokens = Ref.ObjectRef<Int?>()
        val thinkingTokens = Ref.ObjectRef<Int?>()
        val cachedTokens = Ref.ObjectRef<Int?>()
        val lastInputTokens = Ref.ObjectRef<Int?>()
        val lastCachedTokens = Ref.ObjectRef<Int?>()
        val filtered = Ref.BooleanRef()
        val client = LLMClientFactory.get(apiConfig.apiType)

        if (agentEnabled) {
            // The tool context bundles the app context, conversation id, folder name and resolved
            // folder.
            val toolContext = ToolContext(context, conversationId, folder, WorkspaceManager.getTAFolder(context, folder))
            val toolExecutor = ToolExecutor(toolContext)
            // Before the tool runs, it is marked RUNNING in the history store, tagged with the
            // message that triggered the reply.
            val executor: suspend (String, String) -> String = { name, args ->
                val triggering = ToolCallHistoryStore.observe(conversationId).value.triggeringMessageId
                ToolCallHistoryStore.setActive(conversationId, ToolCallInfo(name, args, null, ToolCallStatus.RUNNING, triggering))
                toolExecutor(name, args)
            }
            // A RUNNING call becomes the active one. Any other status clears the active call and
            // appends the call to the history. Each call is tagged with the triggering message id
            // current at that moment.
            val onToolCall: (ToolCallInfo) -> Unit = { info ->
                val triggering = ToolCallHistoryStore.observe(conversationId).value.triggeringMessageId
                val withTrigger = info.copy(triggeringMessageId = triggering)
                if (info.status == ToolCallStatus.RUNNING) {
                    ToolCallHistoryStore.setActive(conversationId, withTrigger)
                } else {
                    ToolCallHistoryStore.setActive(conversationId, null)
                    ToolCallHistoryStore.append(conversationId, withTrigger)
                }
            }
            client.chatWithToolsStream(
                unified,
                tools.map { it.toUnifiedToolVal() },
                apiConfig,
                conversationId,
                MemoryConfig.getMaxToolRounds(context, conversationId),
                thinkingEnabled,
                executor,
                onToolCall
            ).collect(
                StreamRequestWithAgentCollector(
                    thinkingText, this, currentSegment, segmentEnabled,
                    conv.typingDelayEnabled, conv.typingDelayAdaptive, conv.typingDelayMs,
                    conversationId, segmentIndex, firstSegmentContent,
                    totalTokens, inputTokens, outputTokens, thinkingTokens, cachedTokens,
                    lastInputTokens, lastCachedTokens, filtered
                )
            )
            // The active call is cleared once the stream ends, so no running indicator is left
            // behind.
            ToolCallHistoryStore.setActive(conversationId, null)
        } else {
            // Without the agent, system messages are joined with blank lines and passed
            // separately. The other messages go as history, with no tools and max tokens taken
            // from the config.
            val system = unified.filter { it.role == "system" }.joinToString("\n\n") { it.content }
            // Without the agent there is one plain stream with no tools.
            (client as BaseLLMClient).sendStreamRequest(
                unified.filter { it.role != "system" },
                system,
                null,
                thinkingEnabled,
                apiConfig.maxTokens,
                apiConfig,
                conversationId
            ).collect(
                StreamRequestCollector(
                    totalTokens, inputTokens, outputTokens, thinkingTokens, cachedTokens, filtered,
                    this, conversationId, currentSegment, thinkingText, segmentEnabled,
                    conv.typingDelayEnabled, conv.typingDelayAdaptive, conv.typingDelayMs,
                    segmentIndex, firstSegmentContent
                )
            )
            // A single request is made here, so the last-request values are the same as the
            // totals.
            lastInputTokens.element = inputTokens.element
            lastCachedTokens.element = cachedTokens.element
        }
        // A filtered reply saves nothing and records no usage, mood or unread count.
        if (filtered.element) return

        // The tail that never met a line break, split once more by the fallback splitter.
        val usage = ReplyUsage(totalTokens.element, inputTokens.element, outputTokens.element, thinkingTokens.element)
        // For example, a stream of "Hello" with no newline leaves the tail "Hello", which is saved
        // as segment 0 below.
        val tail = currentSegment.element.trim()
        val tailSegments = when {
            tail.isEmpty() -> emptyList()
            // If the fallback splitter returns nothing for a non-empty tail, the whole tail is
            // saved as one segment.
            segmentEnabled -> Conversation.splitIntoSegments(
                tail,
                MemoryConfig.isSegmentFallbackEnabled(context, conversationId),
                MemoryConfig.getSegmentFallbackThreshold(context, conversationId)
            ).ifEmpty { listOf(tail) }
            else -> listOf(tail)
        }
        // The reply counts as empty only when nothing was saved while streaming either. No usage
        // is recorded in that case.
        if (tailSegments.isEmpty() && segmentIndex.element == 0) {
            _error.value = context.getString(R.string.chat_empty_reply_retry)
            return
        }
        // Numbering continues after the segments saved while streaming. Usage goes on the last
        // tail segment only.
        tailSegments.forEachIndexed { i, segment ->
            saveSegment(
                conversationId, segment, segmentIndex.element, thinkingText.element,
                conv.typingDelayEnabled, conv.typingDelayAdaptive, conv.typingDelayMs,
                if (i == tailSegments.lastIndex) usage else null
            )
            if (segmentIndex.element == 0) firstSegmentContent.element = segment
            segmentIndex.element++
        }

        // Token usage and the token ring.
        convStore.recordTokenUsage(
            conversationId = conversationId,
            model = apiConfig.modelName,
            inputTokens = inputTokens.element ?: 0,
            outputTokens = outputTokens.element ?: 0,
            thinkingTokens = thinkingTokens.element,
            totalTokens = totalTokens.element ?: ((inputTokens.element ?: 0) + (outputTokens.element ?: 0)),
            cachedTokens = cachedTokens.element ?: 0,
            configId = apiConfig.id,
            lastInputTokens = lastInputTokens.element,
            lastCachedTokens = lastCachedTokens.element
        )
        // The token ring is updated only when the store has a cache summary for the conversation.
        convStore.getConversationCacheSummary(conversationId)?.let { summary ->
            applyTokenRingAfterReply(lastInputTokens.element, summary, lastCachedTokens.element)
        }

        // The reply's mood.
        val replyText = convStore.getRecentMessages(conversationId, PAGE_SIZE).filter { it.role == "assistant" }.takeLast(segmentIndex.element).joinToString("\n") { it.content }
        val (mood, intensity) = MoodState.inferFromText(replyText)
        val moodState = DataStore.getMoodState(context, conversationId)
        // The mood is saved only when it changed. since resets only when the mood itself changes,
        // so a change of intensity alone keeps the old since.
        if (moodState.mood != mood || moodState.intensity != intensity) {
            DataStore.saveMoodState(
                context,
                moodState.copy(mood = mood, intensity = intensity, since = if (moodState.mood != mood) System.currentTimeMillis() else moodState.since)
            )
        }
        // The unread count grows by the number of segments when the conversation is not visible.
        if (DataChangeNotifier.currentVisibleConversationId != conversationId) {
            DataStore.incrementUnreadCount(context, conversationId, segmentIndex.element)
        }
    }

    /** 打开会话时 token 环显示的估算值：system prompt 之外的上下文消息。 */
    private suspend fun showContextEstimate(conversationId: String) {
        val conv = DataStore.getConversationById(context, conversationId) ?: return
        // This lookup uses the conversation config, then the default, with no TA step. With
        // neither, the context window is reset.
        val apiConfig = conv.apiConfigId.takeIf { it.isNotBlank() }?.let { DataStore.getApiConfigById(context, it) }
            ?: DataStore.getDefaultApiConfig(context)
            ?: return resetContextWindow()
        val convStore = ensureStore(conversationId) ?: return
        val lastUsage = convStore.getLastTokenUsage(conversationId)
        // The estimate sums per-message estimates after the watermark. It is used only when no
        // last input count has been recorded.
        val estimate = convStore.getMessagesAfterWatermark(conversationId).sumOf { convStore.estimateTokens(it.content) }
        applyContextDisplay(lastUsage?.lastInputTokens ?: estimate, apiConfig, lastUsage?.lastInputTokens)
    }

    private fun estimateContextTokens(messages: List<UnifiedMessage>, tools: List<Tool>): Int {
        // Tool definitions are serialized to JSON and estimated as text. With no tools this adds
        // 0.
        val toolTokens = if (tools.isEmpty()) 0 else ContextLimit.estimateTokens(gson.toJson(ToolRegistry.toToolDefinitions(tools)))
        return ContextLimit.estimateMessagesTokens(messages) + toolTokens
    }

    /**
     * system prompt：人设、偏好、规则、行为、记忆、技能、分段规则、定时任务指引、时间感知和会话级附加指令。
     */
    private suspend fun buildSystemPrompt(
        conv: Conversation,
        folder: String,
        conversationId: String,
        agentEnabled: Boolean,
        tools: List<Tool>,
        kept: List<MessageEntity>
    ): String = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. The user name is filled into the memory template.
        val userName = DataStore.getEffectiveUserName(context)
        val sections = mutableListOf<String>()
        // Sections are added in a fixed order, and empty ones are skipped. They are joined with
        // blank lines below.
        WorkspaceManager.readPersonaOrSkip(context, folder).trim().takeIf { it.isNotEmpty() }?.let { sections += it }
        WorkspaceManager.readPreferences(context, folder).takeIf { it.isNotEmpty() }?.let { sections += it }
        WorkspaceManager.readRule(context, folder).takeIf { it.isNotEmpty() }?.let { sections += it }
        WorkspaceManager.readBehavior(context, folder).takeIf { it.isNotEmpty() }?.let { sections += it }
        if (MemoryConfig.isMemoryEnabled(context, conversationId)) {
            // Memory is truncated to the configured length, then placed into the template through
            // {user_name} and {memory}.
            val memory = WorkspaceManager.readMemoryMdTruncated(context, folder, MemoryConfig.getMemoryMdMaxLength(context, conversationId)).trim()
            if (memory.isNotEmpty()) {
                val template = DefaultTemplates.resolveEffective(
                    context, DefaultTemplates.ID_MEMORY_SECTION,
                    MemoryConfig.getCustomMemorySectionTemplate(context, conversationId)
                )
                sections += template.replace("{user_name}", userName).replace("{memory}", memory)
            }
        }
        SkillsManager.getEnabledSkillsContent(context, conversationId).trim().takeIf { it.isNotEmpty() }?.let { sections += it }
        if (conv.segmentEnabled) {
            // At light intensity, a custom light template wins if one is set, and otherwise the
            // default rules are used. Other intensities resolve with the custom template as an
            // override.
            val rules = if (MemoryConfig.getSegmentIntensity(context, conversationId) == MemoryConfig.SEGMENT_INTENSITY_LIGHT) {
                MemoryConfig.getCustomSegmentRulesTemplate(context, conversationId, MemoryConfig.SEGMENT_INTENSITY_LIGHT)
                    ?: DefaultTemplates.resolveEffective(context, DefaultTemplates.ID_SEGMENT_RULES, null)
            } else {
                DefaultTemplates.resolveEffective(
                    context, DefaultTemplates.ID_SEGMENT_RULES,
                    MemoryConfig.getCustomSegmentRulesTemplate(context, conversationId)
                )
            }
            sections += rules.trim()
        }
        // The scheduler guide is added only when the agent is on, scheduler_create is among the
        // enabled tools, and the guide is enabled.
        if (agentEnabled && tools.any { it.name == "scheduler_create" } &&
            MemoryConfig.isSchedulerGuideEnabled(context, conversationId)
        ) {
            sections += DefaultTemplates.resolveEffective(
                context, DefaultTemplates.ID_SCHEDULER_GUIDE,
                MemoryConfig.getCustomSchedulerGuideTemplate(context, conversationId)
            ).trim()
        }
        // Time awareness 1: the current time once the chat has been quiet for the threshold.
        if (MemoryConfig.getTimeAwarenessMode(context, conversationId) == 1) {
            // The newest kept message is skipped, so the gap is measured from the message before
            // it. In sendMessage's flow, the newest one is the message just saved.
            val previous = kept.dropLast(1).lastOrNull()?.createdAt
            // For example, 30 minutes gives 1 800 000 ms, so a previous message 45 minutes old
            // adds the time. With no earlier message, the time is always added.
            val thresholdMs = MemoryConfig.getTimeInjectionThresholdMin(context, conversationId) * 60_000L
            if (previous == null || System.currentTimeMillis() - previous >= thresholdMs) {
                sections += "【现在的时间】" + SimpleDateFormat("yyyy年M月d日 EEEE HH:mm", Locale.CHINESE).format(Date())
            }
        }
        var prompt = sections.joinToString("\n\n")
        // An instruction at the system-tail position is appended after the join. At the
        // tail-reminder position it goes into the history instead, in buildHistory.
        if (SessionInstructionStore.isEnabled(context, conversationId) &&
            SessionInstructionStore.getPosition(context, conversationId) == SessionInstructionStore.POSITION_SYSTEM_TAIL
        ) {
            val instruction = SessionInstructionStore.getInstruction(context, conversationId).trim()
            if (instruction.isNotEmpty()) prompt += SessionInstructionStore.buildSystemTailSection(instruction)
        }
        prompt
    }

    /**
     * 上下文消息转为请求消息：用户消息按时间感知模式 2 加时间前缀；最后一条用户消息后附会话级提醒（tail_reminder）。
     */
    private fun buildHistory(conversationId: String, kept: List<MessageEntity>, apiConfig: ApiConfig): List<OpenAIChatMessage> {
        val perMessageTime = HistoryTimestamp.isPerMessage(context, conversationId)
        val reminder = if (SessionInstructionStore.isEnabled(context, conversationId) &&
            SessionInstructionStore.getPosition(context, conversationId) == SessionInstructionStore.POSITION_TAIL_REMINDER
        ) {
            SessionInstructionStore.getInstruction(context, conversationId).trim().takeIf { it.isNotEmpty() }
                ?.let { SessionInstructionStore.buildTailReminder(it) }
        } else null
        // This is -1 when the kept list has no user message, and then the reminder is attached
        // nowhere.
        val lastUserIndex = kept.indexOfLast { it.role == "user" }
        // Sticker vision: the latest stickers the user sent go to the model as images too.
        val seenStickers = if (apiConfig.supportsVision && StickerConfig.isVisionStickerEnabled(context, conversationId)) {
            kept.filter { it.role == "user" && it.stickerId != null }
                .takeLast(StickerConfig.getVisionStickerRange(context, conversationId)).toSet()
        } else emptySet()
        return kept.mapIndexed { index, entity ->
            var text = entity.content
            // Only user messages get the time prefix.
            if (entity.role == "user" && perMessageTime) text = HistoryTimestamp.prefix(entity.createdAt) + text
            if (index == lastUserIndex && reminder != null) text = text + "\n\n" + reminder
            // Images are sent only for user messages when vision is supported. Paths missing on
            // disk and bad JSON are skipped.
            val imagePaths = if (entity.role == "user" && apiConfig.supportsVision) {
                entity.images?.let {
                    try { gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type) } catch (_: Exception) { null }
                }?.filter { File(it).exists() }.orEmpty()
            } else emptyList()
            // Each path becomes a base64 data URL. A sticker is added after the images when its
            // row is in seenStickers.
            val imageUrls = imagePaths.map { ImageUtils.toBase64DataUrl(it) } +
                listOfNotNull(entity.stickerId?.takeIf { entity in seenStickers }?.let { StickerVision.dataUrl(context, it) })
            // Without images the content stays a plain string. With images it becomes a text part
            // followed by image_url parts.
            val content: Any = if (imageUrls.isEmpty()) text else {
                listOf(OpenAIContentPart(type = "text", text = text)) +
                    imageUrls.map { OpenAIContentPart(type = "image_url", imageUrl = OpenAIImageUrl(url = it)) }
            }
            OpenAIChatMessage(role = entity.role, content = content)
        }
    }
}

/**
 * For a list of parts, the text parts are joined with no separator and image URLs are collected,
 * or null if there are none. Other content is used if it is a String, and is empty otherwise. Tool
 * calls keep their id, name and arguments, and the third argument is always null.
 */
private fun OpenAIChatMessage.toUnifiedMessage(): UnifiedMessage {
    return when (val c = content) {
        is List<*> -> {
            val parts = c.filterIsInstance<OpenAIContentPart>()
            val text = parts.filter { it.type == "text" }.joinToString("") { it.text ?: "" }
            val images = parts.filter { it.type == "image_url" }.mapNotNull { it.imageUrl?.url }
            UnifiedMessage(
                role,
                text,
                null,
                toolCalls?.map { UnifiedToolCall(it.id, it.function.name, it.function.arguments) },
                toolCallId,
                images.takeIf { it.isNotEmpty() }
            )
        }
        else -> UnifiedMessage(
            role,
            (c as? String) ?: "",
            null,
            toolCalls?.map { UnifiedToolCall(it.id, it.function.name, it.function.arguments) },
            toolCallId,
            null
        )
    }
}

/**
 * Copies the tool's name, description and parameters into the unified form.
 */
private fun Tool.toUnifiedToolVal(): UnifiedTool {
    return UnifiedTool(
        name,
        description,
        parameters
    )
}
