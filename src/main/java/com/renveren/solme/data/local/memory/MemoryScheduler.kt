/*
 * Decides when conversation memory is flushed through a MemoryFlushManager, when diaries are
 * written and when deep dreaming runs, all for the TA and conversation currently bound. `start`
 * must run first because it sets `appContext`, registers the process lifecycle observer and
 * enqueues the two periodic WorkManager jobs. `bindWorkspace` then fills the shared @Volatile
 * "current" fields. Every entry point (trim, conversation switch, background, exit, foreground
 * timer) reads those fields and returns early while they are null. Repeated flushes are suppressed
 * by the manager's content hash and store watermark, while `MemoryConfig` timestamps gate batching
 * and diary frequency.
 */
package com.renveren.solme.data.local.memory

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.entity.MessageEntity
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex

/**
 * MemoryScheduler — 事件驱动记忆刷写调度器。
 *
 * 统一管理记忆刷写时机：
 * 1. 上下文裁剪时：刷出被裁消息的记忆（flushFromMessages），并注入上下文摘要
 * 2. 切换对话时：刷出旧对话最终状态记忆
 * 3. App 到后台时：全量检查 + 异步刷写
 * 4. App 退出时：全量检查 + 异步刷写
 * 5. App 前台时：按配置的间隔定时检查，并检查日记触发
 * 6. 后台 WorkManager：兜底（每 15 分钟，电量不低时；梦境另需设备空闲）
 *
 * **并发安全**：
 * - 同一 TA 的同一对话重复绑定时复用已有 MemoryFlushManager
 * - 日记生成通过 diaryMutex 串行化
 * - @Volatile 保证 currentTaId / currentFlushManager / currentConversationStore 可见性
 */
object MemoryScheduler {
    private const val TAG = "MemoryScheduler"
    /**
     * Unique work names keep one periodic request per name, and each `start` replaces it under the
     * UPDATE policy.
     */
    private const val WORK_NAME_FLUSH = "solme_memory_flush"
    private const val WORK_NAME_DREAM = "solme_memory_dream"

    /**
     * Any entry point called before `start` touches this and throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /**
     * SupervisorJob keeps one failing child from cancelling the scope. limitedParallelism(1) lets
     * at most one launched block run at a time, though suspended blocks still interleave at
     * suspension points.
     */
    private val schedulerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    // 当前绑定的 TA 和 MemoryFlushManager
    @Volatile private var currentTaId: String? = null
    /**
     * Replaced only when `bindWorkspace` sees a different TA or conversation; otherwise the
     * existing manager and its hash state are kept.
     */
    @Volatile private var currentFlushManager: MemoryFlushManager? = null
    @Volatile private var currentConversationStore: ConversationStore? = null
    @Volatile private var currentWorkspaceFolder: String? = null
    /**
     * Set by `bindWorkspace` and `setCurrentConversation`, so it can point at a different
     * conversation than `currentFlushManager.conversationId`.
     */
    @Volatile var currentConversationId: String? = null
        private set

    // 前台低频检查任务
    @Volatile private var flushTimerJob: Job? = null
    // 深度梦境定时任务（当前不使用，重启定时器时清空）
    @Volatile private var dreamTimerJob: Job? = null

    // App 是否在前台（由 ProcessLifecycleOwner 回调更新）
    @Volatile var isAppInForeground: Boolean = true
        /**
         * Starts true, so the timer may run checks before the first lifecycle callback arrives.
         */
        private set

    /**
     * 注入上下文摘要后发出事件，值为对应的对话 ID。
     * replay=0：只响应实时事件，不重放旧事件。
     */
    private val _messageUpdated = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 16)
    /**
     * With extraBufferCapacity 16, `tryEmit` does not suspend. When slow collectors fill the
     * buffer it returns false and the event is lost.
     */
    val messageUpdated: SharedFlow<String> = _messageUpdated.asSharedFlow()

    /**
     * 初始化：注册 ProcessLifecycleOwner 观察者 + 启动后台兜底 Work。
     */
    fun start(app: Application) {
        // The application context outlives activities, so the singleton holds no Activity.
        appContext = app.applicationContext

        // 监听 App 前后台切换
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) { /* no-op */ }
            override fun onStart(owner: LifecycleOwner) {
                isAppInForeground = true
            }
            override fun onResume(owner: LifecycleOwner) { /* no-op */ }
            override fun onPause(owner: LifecycleOwner) { /* no-op */ }
            // The background flush is started from here, so it follows ProcessLifecycleOwner's
            // stop of the whole app, not of a single activity.
            override fun onStop(owner: LifecycleOwner) {
                isAppInForeground = false
                // 前台退后台：触发全量刷写
                onAppBackground()
            }
            override fun onDestroy(owner: LifecycleOwner) { /* no-op */ }
        })

        // 启动后台兜底 Work
        scheduleBackgroundFlushWork()
        // Both jobs are enqueued on every `start` call.
        scheduleBackgroundDreamWork()

        SolmeLog.i(TAG, "MemoryScheduler started")
    }

    /**
     * 绑定当前 TA 上下文。
     */
    fun bindWorkspace(
        taId: String,
        workspaceFolder: String,
        conversationStore: ConversationStore,
        conversationId: String
    ) {
        // Set before the reuse check, so even a reused manager is paired with the newly requested
        // id.
        currentConversationId = conversationId

        // 同一 TA + 同一对话的 flushManager 已缓存时，跳过重建（flushManager 按其对话 ID 读配置）
        if (currentTaId == taId && currentFlushManager?.conversationId == conversationId) {
            currentConversationStore = conversationStore
            SolmeLog.d(TAG, "bindWorkspace: same TA=$taId and conv=$conversationId, reuse flush manager")
            return
        }

        currentTaId = taId
        currentWorkspaceFolder = workspaceFolder
        currentConversationStore = conversationStore

        // The manager is created with this conversation's id, which it uses to read its
        // configuration.
        currentFlushManager = MemoryFlushManager(appContext, workspaceFolder, conversationStore, conversationId)

        // 重新启动前台定时器
        restartForegroundTimers()

        SolmeLog.d(TAG, "bindWorkspace: taId=$taId, folder=$workspaceFolder (new flush manager)")
    }

    /**
     * Changes only the id read by the timer and entry points; the store, folder and flush manager
     * stay as last bound.
     */
    fun setCurrentConversation(conversationId: String?) {
        currentConversationId = conversationId
    }

    // ──── 入口 1: 上下文裁剪时触发刷写 ────

    /**
     * 裁剪上下文时调用。
     * 被裁剪的旧消息需要刷出记忆，否则永久丢失。
     *
     * @param conversationId 当前对话 ID
     * @param trimmedMessages 被裁剪掉的消息列表
     */
    fun onContextTrimmed(conversationId: String, trimmedMessages: List<MessageEntity>) {
        // Memory 总开关
        if (!MemoryConfig.isMemoryEnabled(appContext, conversationId)) return
        // The checks run in order: memory switch, trim switch, then an empty list. Only after that
        // does the method look up bound state.
        if (!MemoryConfig.isFlushOnTrim(appContext, conversationId)) return
        if (trimmedMessages.isEmpty()) return

        // Both store and manager must be bound; the store is only checked here, since flushing
        // uses the messages passed in.
        if (currentConversationStore == null) return
        val flushManager = currentFlushManager ?: return

        // 获取 API config（用于 flush 调用 LLM）
        val apiConfig = getApiConfigForFlush() ?: run {
            SolmeLog.w(TAG, "onContextTrimmed: no API config available, skip flush")
            return
        }

        // Names are resolved once, before the flush starts, from the currently bound TA.
        val (userName, taName) = getUserNameAndTaName()

        // 使用内存中的 trimmedMessages 直接 flush，不从 DB 重查
        flushManager.flushFromMessages(
            messages = trimmedMessages,
            reason = "trim",
            apiConfig = apiConfig,
            userName = userName,
            taName = taName,
            contextSummaryCallback = { summary ->
                // 裁剪后摘要注入
                schedulerScope.launch {
                    // The summary is written to the conversation passed to `onContextTrimmed`, not
                    // to whichever conversation is current when the callback fires.
                    injectContextSummary(conversationId, summary)
                }
            }
        )
    }

    // ──── 入口 2: 切换对话时刷写旧对话记忆 ────

    /**
     * 用户切换到另一个对话时调用。
     * 刷出旧对话自上次刷写以来的记忆，防粒度丢失。
     */
    fun onSwitchConversation() {
        // These values are captured synchronously, so the coroutine keeps using the old
        // conversation even if `bindWorkspace` changes the fields meanwhile. Call this before
        // rebinding.
        val oldStore = currentConversationStore ?: return
        val oldConversationId = currentConversationId ?: return
        val flushManager = currentFlushManager ?: return
        // TA 总开关
        val taId = currentTaId
        // A disabled TA stops everything; a TA that cannot be found does not.
        if (taId != null && DataStore.getTAById(appContext, taId)?.disabled == true) return
        // Memory 总开关
        if (!MemoryConfig.isMemoryEnabled(appContext, oldConversationId)) return
        if (!MemoryConfig.isFlushOnSwitchConversation(appContext, oldConversationId)) return

        // The API config comes from `currentConversationId`, which still names the old
        // conversation at this point.
        val apiConfig = getApiConfigForFlush() ?: return
        val (userName, taName) = getUserNameAndTaName()

        schedulerScope.launch {
            // 读旧对话水位线以来的消息
            val newMessages = oldStore.getMessagesAfterWatermark(oldConversationId)
            // With nothing past the watermark, even the deep dream step is skipped.
            if (newMessages.isEmpty()) return@launch

            // 内容 hash 去重
            val contentHash = flushManager.computeContentHash(newMessages)
            // The hash is recorded before flushing, so identical content is not flushed again even
            // if this attempt fails.
            if (!flushManager.isContentUnchanged(contentHash)) {
                flushManager.updateLastFlushedHash(contentHash)

                // 写 daily notes
                SolmeLog.d(TAG, "onSwitchConversation: flushing old conv=$oldConversationId " +
                    "(${newMessages.size} msgs)")
                // The positional arguments are a null summary callback and `addHashes` = false,
                // matching `triggerFlushCheck`.
                val flushed = flushManager.flushFromMessages(
                    newMessages, "daily_summary", apiConfig,
                    userName, taName,
                    null, false
                )
                // The timestamp advances only after a successful flush, and batching in
                // `triggerFlushCheck` reads it.
                if (flushed) {
                    MemoryConfig.setLastDailyFlushTs(appContext, oldConversationId, System.currentTimeMillis())
                    // Waits for the manager's pending flush before the deep dream step runs on the
                    // same manager.
                    flushManager.awaitLastFlush()
                }
            }

            // 深度梦境（如果启用）
            // 用旧对话 ID 的开关控制（而非 currentConversationId），防竞态
            if (MemoryConfig.isDeepDreamEnabled(appContext, oldConversationId)) {
                // Uses the old conversation's lookback days, as triggerDeepDream does for the
                // current one.
                val lookbackDays = MemoryConfig.getDeepDreamLookbackDays(appContext, oldConversationId)
                // Runs whether or not this call flushed, as long as new messages existed.
                flushManager.deepDream(apiConfig, userName, taName, lookbackDays)
            }
        }
    }

    // ──── 入口 3 & 4: App 后台/退出时刷写 ────

    /**
     * App 到后台时触发：全量检查 + 异步刷写。
     */
    internal fun onAppBackground() {
        // Gating uses the current conversation's settings; unbound state makes `triggerFlushCheck`
        // return without work.
        val conversationId = currentConversationId ?: return
        if (!MemoryConfig.isMemoryEnabled(appContext, conversationId)) return
        if (!MemoryConfig.isFlushOnAppBackground(appContext, conversationId)) return
        schedulerScope.launch {
            // `force` bypasses batching, so accumulated content is flushed even if the last flush
            // was recent.
            triggerFlushCheck(force = true)
            // 等待异步刷写完成，防止后台协程在进程冻结前被中断
            currentFlushManager?.awaitLastFlush()
        }
    }

    /**
     * App 退出时调用：全量检查 + 异步刷写。
     */
    fun onAppExit() {
        val conversationId = currentConversationId ?: return
        if (!MemoryConfig.isMemoryEnabled(appContext, conversationId)) return
        if (!MemoryConfig.isFlushOnAppExit(appContext, conversationId)) return
        schedulerScope.launch {
            triggerFlushCheck(force = true)
            // 等待异步刷写完成，防止后台协程在进程冻结前被中断
            currentFlushManager?.awaitLastFlush()
        }
    }

    // ──── 入口 5: App 前台低频检查 ────

    private fun restartForegroundTimers() {
        // Cancelling the previous loop keeps a single timer per binding.
        flushTimerJob?.cancel()
        flushTimerJob = schedulerScope.launch {
            while (isActive) {
                // 动态读取检查间隔
                val conversationId = currentConversationId
                // The interval is re-read on every iteration. Example: 120 s gives a delay of 120
                // 000 ms; with no conversation it falls back to 30 s.
                val intervalSeconds = if (conversationId != null) {
                    MemoryConfig.getFlushCheckIntervalSeconds(appContext, conversationId)
                } else {
                    30L
                }
                val intervalMs = intervalSeconds * 1000L
                // The delay comes first, so the first check fires one full interval after binding.
                delay(intervalMs)
                // delay 结束后重新读取当前对话 ID
                val cid = currentConversationId
                // The foreground flag and conversation id are re-read after the delay, because
                // either may have changed while waiting.
                if (isAppInForeground && cid != null) {
                    if (MemoryConfig.isMemoryEnabled(appContext, cid)) {
                        // The flush check runs before the diary check in the same tick; the diary
                        // check also requires the diary switch.
                        triggerFlushCheck()
                        if (MemoryConfig.isDiaryEnabled(appContext, cid)) {
                            triggerDiaryCheck(cid)
                        }
                    }
                }
            }
        }
        // 深度梦境在每次 flush 检查后附带执行，不使用独立定时器
        dreamTimerJob?.cancel()
        // No dream timer is started; dreaming runs only from the flush paths.
        dreamTimerJob = null
    }

    /**
     * 统一的刷写检查：读取水位线之后的消息，内容有变化时写 daily notes，
     * 随后按对话配置触发深度梦境。
     *
     * @param force 退后台/退出时 true：跳过批量合并等待
     */
    internal suspend fun triggerFlushCheck(force: Boolean = false) {
        // The same unbound-state checks as the other entry points, read once at entry.
        val store = currentConversationStore ?: return
        val flushManager = currentFlushManager ?: return
        val conversationId = currentConversationId ?: return

        // TA 总开关
        val taId = currentTaId
        // A disabled TA stops flushing and dreaming; an unknown TA does not.
        if (taId != null && DataStore.getTAById(appContext, taId)?.disabled == true) return

        val newContextMessages = store.getMessagesAfterWatermark(conversationId)
        // An empty list also skips the deep dream at the end.
        if (newContextMessages.isEmpty()) return

        val apiConfig = getApiConfigForFlush() ?: return
        val (userName, taName) = getUserNameAndTaName()

        // 内容 hash 去重
        val contentHash = flushManager.computeContentHash(newContextMessages)
        // Changed content goes on to the batching check; unchanged content skips the flush but
        // still reaches the dream step.
        if (!flushManager.isContentUnchanged(contentHash)) {
            if (!force) {
                // 批量合并：距上次 daily flush 不足 dailyFlushBatchMinutes 则跳过，继续积累
                val batchMin = MemoryConfig.getDailyFlushBatchMinutes(appContext, conversationId)
                // Example: batchMin 10 with the last flush 4 min ago gives elapsedMin 4 < 10, so
                // it returns without storing the hash and without dreaming. lastFlushTs 0 (never
                // flushed) flushes at once.
                if (batchMin > 0) {
                    val lastFlushTs = MemoryConfig.getLastDailyFlushTs(appContext, conversationId)
                    val elapsedMin = (System.currentTimeMillis() - lastFlushTs) / 60_000
                    if (lastFlushTs > 0 && elapsedMin < batchMin) {
                        SolmeLog.d(TAG, "triggerFlushCheck: batching, ${elapsedMin}min/${batchMin}min since last daily flush, keep accumulating")
                        return
                    }
                }
            }
            // The hash is stored before the flush call, as in `onSwitchConversation`.
            flushManager.updateLastFlushedHash(contentHash)
            SolmeLog.d(TAG, "triggerFlushCheck: ${newContextMessages.size} msgs in context, flushing")
            val flushed = flushManager.flushFromMessages(
                messages = newContextMessages,
                reason = "daily_summary",
                apiConfig = apiConfig,
                userName = userName,
                taName = taName,
                contextSummaryCallback = null,
                addHashes = false
            )
            // Only a successful flush moves the batching timestamp and waits on the manager.
            if (flushed) {
                MemoryConfig.setLastDailyFlushTs(appContext, conversationId, System.currentTimeMillis())
                flushManager.awaitLastFlush()
                SolmeLog.d(TAG, "triggerFlushCheck: flush done")
            }
        } else {
            SolmeLog.d(TAG, "triggerFlushCheck: no new content since last flush, skip flush")
        }

        // 深度梦境：根据对话项配置控制是否执行
        if (!MemoryConfig.isDeepDreamEnabled(appContext, conversationId)) return
        // Reached after a flush or after an unchanged-content skip, so dreaming can run on every
        // timer tick while it is enabled.
        triggerDeepDream()
    }

    /**
     * 日记互斥锁：防并发日记生成，
     * 避免两次合并写入同一 daily label 时后写覆盖先写（lost update）。
     */
    private val diaryMutex = Mutex()

    /**
     * 日记触发检查：独立于 memory flush，由前台定时器调用。
     *
     * 仅基于消息时间间隔触发。
     * - 读取 config.diaryTriggerThresholdMin
     * - 与最后消息时间比较：空档 ≥ 阈值 → 写日记
     * - 输入为上次日记之后的新消息
     * - 防重：seq 未推进 or 两次日记间隔 < max(threshold/3, 30 秒) → 跳过
     */
    internal suspend fun triggerDiaryCheck(conversationId: String) {
        // The diary path needs the workspace folder, which only `bindWorkspace` sets.
        val store = currentConversationStore ?: return
        val wsFolder = currentWorkspaceFolder ?: return

        // TA 总开关
        val taId = currentTaId
        if (taId != null && DataStore.getTAById(appContext, taId)?.disabled == true) return

        // 阶段 1: 提取全语境
        val maxSeq = store.getMaxSeq(conversationId)
        // A max seq of 0 is treated as an empty conversation.
        if (maxSeq == 0L) {
            return
        }
        // seq 未推进 → 聊天没有新消息，不写日记
        val lastSeq = MemoryConfig.getLastDiaryMessageId(appContext, conversationId)
        // An equal seq means no message arrived since the last diary.
        if (maxSeq == lastSeq) return

        val thresholdMin = MemoryConfig.getDiaryTriggerThresholdMin(appContext, conversationId)
        // 两次日记间隔 < threshold/3 → 跳过（操作性保护：防抖动）
        val lastDiaryMs = MemoryConfig.getLastDiaryTime(appContext, conversationId)
        // Example: a threshold of 60 min gives 60*60/3 = 1200 s. A threshold of 1 min gives 20 s,
        // raised to the 30 s floor.
        val minIntervalSec = (thresholdMin * 60L / 3).coerceAtLeast(30L)
        if (lastDiaryMs > 0) {
            // Only checked when a diary time exists; 0 means no diary yet.
            val elapsedSec = (System.currentTimeMillis() - lastDiaryMs) / 1000
            if (elapsedSec < minIntervalSec) return
        }

        val allMessages = store.getAllMessages(conversationId)
        // Loads the whole conversation, because the gap is measured from its last message.
        if (allMessages.isEmpty()) return

        // 阶段 2: 判断是否触发
        val lastMsg = allMessages.last()
        val now = System.currentTimeMillis()
        // Example: a last message 90 min ago gives gapMin 90, which passes a 60 min threshold; an
        // ongoing chat keeps the gap below it.
        val gapMin = ((now - lastMsg.createdAt) / 60000).toInt()

        // 时间门槛：空档 ≥ diaryTriggerThresholdMin → 写日记
        if (gapMin < thresholdMin) return

        // 提取用户相 + TA 相名称
        val (userName, taName) = getUserNameAndTaName()

        // 阶段 3: 生成日记文本
        // 增量提取：跳过已处理的旧消息（如果有上次记录的 seq）
        val newMessages = if (lastSeq > 0) {
            // lastSeq 0 means no earlier diary, so every message is used.
            allMessages.filter { it.seq > lastSeq }
        } else allMessages
        // Roles are compared as strings: "user" maps to the user name and everything else to the
        // TA name. Each message is cut to its first 200 characters.
        val conversationText = newMessages.joinToString("\n") { msg ->
            val label = if (msg.role == "user") userName else taName
            "$label: ${msg.content.take(200)}"
        }

        // 获取 API config
        val apiConfig = getApiConfigForFlush() ?: return

        // 预定高水位标记，防止并发触发同一窗口重复调用 LLM
        MemoryConfig.setLastDiaryMessageId(appContext, conversationId, maxSeq)
        // The markers are written before locking and before the LLM call. A second check arriving
        // meanwhile sees maxSeq == lastSeq and stops early.
        MemoryConfig.setLastDiaryTime(appContext, conversationId, now)

        // 互斥：防并发日记生成（避免 lost update）
        diaryMutex.lock()
        try {
            // 再次检查水位标记：另一个并发调用可能已处理此窗口
            val freshMarker = MemoryConfig.getLastDiaryMessageId(appContext, conversationId)
            // A marker beyond this maxSeq means a later call already covered a newer window. A
            // marker equal to it is this call's own reservation.
            if (freshMarker > maxSeq) return
            SolmeLog.d(TAG, "triggerDiaryCheck: gap=${gapMin}min, maxSeq=$maxSeq, lastDiarySeq=$lastSeq, newMsgs=${newMessages.size}")
            // A new DiaryManager is built for each generation and receives the reserved maxSeq.
            val diaryMgr = DiaryManager(appContext, conversationId, wsFolder)
            try {
                val ok = diaryMgr.generateDiary(apiConfig, userName, taName, maxSeq, conversationText)
                if (!ok) {
                    // Restoring the previous seq and time lets a later timer tick retry the same
                    // window.
                    MemoryConfig.setLastDiaryMessageId(appContext, conversationId, lastSeq)
                    MemoryConfig.setLastDiaryTime(appContext, conversationId, lastDiaryMs)
                    SolmeLog.w(TAG, "triggerDiaryCheck: generateDiary failed, rolled back diary markers")
                }
            } catch (e: Exception) {
                // Exceptions get the same rollback as a false result, so a failing call does not
                // leave the window reserved.
                MemoryConfig.setLastDiaryMessageId(appContext, conversationId, lastSeq)
                MemoryConfig.setLastDiaryTime(appContext, conversationId, lastDiaryMs)
                SolmeLog.e(TAG, "triggerDiaryCheck: generateDiary failed", e)
            }
        } finally {
            // Unlocking in `finally` also covers the early return on a newer marker.
            diaryMutex.unlock()
        }
    }

    /**
     * 触发深度梦境，回溯天数取自当前对话配置。
     */
    private suspend fun triggerDeepDream() {
        // All inputs come from the current fields, unlike `onSwitchConversation`, which passes the
        // old conversation's values.
        val flushManager = currentFlushManager ?: return
        val apiConfig = getApiConfigForFlush() ?: return
        val (userName, taName) = getUserNameAndTaName()
        val cid = currentConversationId ?: return
        val lookbackDays = MemoryConfig.getDeepDreamLookbackDays(appContext, cid)
        // The lookback days are read per call, so configuration changes apply on the next dream.
        flushManager.deepDream(apiConfig, userName, taName, lookbackDays)
    }

    // ──── 后台 WorkManager 兜底 ────

    private fun scheduleBackgroundFlushWork() {
        // The flush worker is constrained only on battery level.
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .build()

        // 15 minutes is WorkManager's minimum periodic interval.
        val workRequest = PeriodicWorkRequestBuilder<MemoryFlushWorker>(
            15L, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        // UPDATE 策略：如果已有旧版本排队，替换为新版本
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            WORK_NAME_FLUSH,
            ExistingPeriodicWorkPolicy.UPDATE,
            workRequest
        )
    }

    /**
     * Dreaming additionally requires the device to be idle, so it can run less often than the
     * flush worker.
     */
    private fun scheduleBackgroundDreamWork() {
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiresDeviceIdle(true)
            .build()

        val workRequest = PeriodicWorkRequestBuilder<MemoryDreamWorker>(
            15L, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        // UPDATE 策略：如果已有旧版本排队，替换为新版本
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            WORK_NAME_DREAM,
            ExistingPeriodicWorkPolicy.UPDATE,
            workRequest
        )
    }

    // ──── 工具方法 ────

    private fun getApiConfigForFlush(): ApiConfig? {
        // 优先当前对话的供应商，兜底全局默认；无当前对话时返回 null
        val conversationId = currentConversationId ?: return null
        // Example: an `apiConfigId` that names a missing config yields null, and the global
        // default is used instead.
        val conv = DataStore.getConversationById(appContext, conversationId)
        return conv?.apiConfigId?.let { cid -> DataStore.getApiConfigById(appContext, cid) }
            ?: DataStore.getDefaultApiConfig(appContext)
    }

    /**
     * The user name is the same for every TA; only the TA name depends on the binding.
     */
    private fun getUserNameAndTaName(): Pair<String, String> {
        val taId = currentTaId
        val ta = if (taId != null) DataStore.getTAById(appContext, taId) else null
        val userName = DataStore.getEffectiveUserName(appContext)
        // Order: the persona name read from the workspace, then the TA's own name, then the
        // literal "TA".
        val taName = ta?.workspaceFolder
            ?.let { WorkspaceManager.readPersonaName(appContext, it) }
            ?: ta?.name
            ?: "TA"
        return userName to taName
    }

    /**
     * 向当前对话写入一条系统消息，注入上下文摘要。
     * 摘要让 LLM 在压缩/裁剪后仍有上下文连续性。
     */
    internal suspend fun injectContextSummary(
        conversationId: String,
        summary: String
    ) {
        // Blank summaries add no message and emit no event.
        if (summary.isBlank()) return
        val store = currentConversationStore ?: run {
            SolmeLog.w(TAG, "injectContextSummary: no store available")
            return
        }
        // The fixed header marks the message as a compressed summary of trimmed turns.
        val content = "[上下文摘要 — 之前被裁剪的对话已压缩]\n\n${summary.trim()}"
        // The message goes through the currently bound store, even if `conversationId` belongs to
        // another conversation.
        store.appendMessage(
            sessionId = conversationId,
            role = MessageRole.SYSTEM,
            content = content,
            messageType = "context_summary"
        )
        SolmeLog.i(TAG, "injectContextSummary: appended system message ${summary.length} chars")
        // Subscribers learn which conversation gained the summary message.
        _messageUpdated.tryEmit(conversationId)
    }
}
