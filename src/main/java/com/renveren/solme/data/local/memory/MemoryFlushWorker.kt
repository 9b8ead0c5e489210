package com.renveren.solme.data.local.memory

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog

/**
 * 后台兜底刷写（MemoryScheduler 每 15 分钟排一次，电量不低时）：
 * App 不在前台、进程被回收后前台定时器都不再运行，这里对每个开启记忆的对话，
 * 把水位线之后、内容有变化的消息蒸馏进 TA 工作区的当日记忆文件。
 */
class MemoryFlushWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        for (target in MemoryWorkTarget.collect(applicationContext)) {
            try {
                val messages = target.store.getMessagesAfterWatermark(target.conversationId)
                if (messages.isEmpty()) continue
                // 内容 hash 去重：与前台检查共用同一份持久化状态
                val contentHash = target.flushManager.computeContentHash(messages)
                if (target.flushManager.isContentUnchanged(contentHash)) continue
                target.flushManager.updateLastFlushedHash(contentHash)
                val flushed = target.flushManager.flushFromMessages(
                    messages = messages,
                    reason = "daily_summary",
                    apiConfig = target.apiConfig,
                    userName = target.userName,
                    taName = target.taName,
                    contextSummaryCallback = null,
                    addHashes = false
                )
                if (flushed) {
                    MemoryConfig.setLastDailyFlushTs(applicationContext, target.conversationId, System.currentTimeMillis())
                    // The worker finishes only after the distillation has been written.
                    target.flushManager.awaitLastFlush()
                }
            } catch (e: Exception) {
                SolmeLog.w(TAG, "doWork: flush failed for conv=${target.conversationId}: ${e.message}")
            }
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "MemoryFlushWorker"
    }
}

/**
 * One conversation the background workers act on: its workspace store, a flush manager bound to
 * it, and the API config and names MemoryScheduler would use for it.
 */
internal class MemoryWorkTarget(
    val conversationId: String,
    val store: ConversationStore,
    val flushManager: MemoryFlushManager,
    val apiConfig: ApiConfig,
    val userName: String,
    val taName: String
) {
    companion object {
        /**
         * Conversations with memory on whose TA is not disabled and that have an API config (their
         * own, else the default). The workspace is the TA's folder, then the title, then the id.
         */
        fun collect(context: Context): List<MemoryWorkTarget> =
            DataStore.getAllConversations(context).mapNotNull { conv -> of(context, conv) }

        private fun of(context: Context, conv: Conversation): MemoryWorkTarget? {
            if (!MemoryConfig.isMemoryEnabled(context, conv.id)) return null
            val ta = conv.taId.takeIf { it.isNotBlank() }?.let { DataStore.getTAById(context, it) }
            if (ta?.disabled == true) return null
            val apiConfig = conv.apiConfigId.takeIf { it.isNotEmpty() }
                ?.let { DataStore.getApiConfigById(context, it) }
                ?: DataStore.getDefaultApiConfig(context)
                ?: return null
            val folder = ta?.workspaceFolder?.takeIf { it.isNotBlank() }
                ?: conv.title.takeIf { it.isNotBlank() }
                ?: conv.id
            val store = ConversationStore.forWorkspace(context, WorkspaceManager.getTAFolder(context, folder))
            val taName = ta?.workspaceFolder
                ?.let { WorkspaceManager.readPersonaName(context, it) }
                ?: ta?.name
                ?: "TA"
            return MemoryWorkTarget(
                conversationId = conv.id,
                store = store,
                flushManager = MemoryFlushManager(context, folder, store, conv.id),
                apiConfig = apiConfig,
                userName = DataStore.getEffectiveUserName(context),
                taName = taName
            )
        }
    }
}
