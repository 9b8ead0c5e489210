/*
 * Runs the deep-dream memory consolidation for each collected memory target as a WorkManager
 * coroutine worker. Conversations with deep dream disabled are skipped, and the lookback days are
 * read separately for each conversation. A failure in one conversation is logged and does not stop
 * the others.
 */
package com.renveren.solme.data.local.memory

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renveren.solme.util.SolmeLog

/**
 * 后台深度梦境（MemoryScheduler 每 15 分钟排一次，电量不低且设备空闲时）：
 * 对每个开启了记忆和深度梦境的对话，按其回溯天数由近期每日记录整理 MEMORY.md 并写梦境日记。
 * 同一天同样的输入只整理一次（MemoryFlushManager.deepDream 自行判断）。
 */
class MemoryDreamWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        for (target in MemoryWorkTarget.collect(applicationContext)) {
            if (!MemoryConfig.isDeepDreamEnabled(applicationContext, target.conversationId)) continue
            try {
                val lookbackDays = MemoryConfig.getDeepDreamLookbackDays(applicationContext, target.conversationId)
                target.flushManager.deepDream(target.apiConfig, target.userName, target.taName, lookbackDays)
            } catch (e: Exception) {
                SolmeLog.w(TAG, "doWork: deep dream failed for conv=${target.conversationId}: ${e.message}")
            }
        }
        // Reports success even when every target failed, so WorkManager does not retry this run.
        return Result.success()
    }

    companion object {
        private const val TAG = "MemoryDreamWorker"
    }
}
