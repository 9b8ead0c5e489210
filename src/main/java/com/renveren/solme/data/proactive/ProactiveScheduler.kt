/*
 * Schedules ProactiveWorker through WorkManager: a unique periodic job for routine checks and
 * one-off jobs for immediate, forced checks. start, stop and restart operate on the same unique
 * work name, so only one periodic chain exists at a time. isRunning reports whether that periodic
 * chain is still scheduled or currently running.
 */
package com.renveren.solme.data.proactive

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renveren.solme.util.SolmeLog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProactiveScheduler {
    private const val TAG = "SolmeProactiveSched"
    private const val WORK_NAME = "solme_proactive_worker"
    private const val WORK_NAME_INSTANT = "solme_proactive_instant"

    fun start(context: Context) {
        // Setting battery-not-low to false explicitly lets the work run even when the battery is
        // low.
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(false)
            .build()

        val request = PeriodicWorkRequestBuilder<ProactiveWorker>(
            repeatInterval = 15, // 15 minutes
            repeatIntervalTimeUnit = TimeUnit.MINUTES,
        )
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )

        SolmeLog.d(TAG, "Proactive scheduler started (15min interval)")
    }

    fun stop(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        SolmeLog.d(TAG, "Proactive scheduler stopped")
    }

    /**
     * Restart the proactive scheduler.
     *
     * Cancels and re-enqueues the periodic work with KEEP policy.
     */
    fun restart(context: Context) {
        // Cancelling first is what makes restart work, because KEEP in start would otherwise keep
        // the old job.
        stop(context)
        start(context)
    }

    /**
     * Trigger an instant proactive check with force_generate set.
     *
     * @param conversationId If non-null, passed to the worker as target_conversation_id
     */
    fun triggerInstant(context: Context, conversationId: String? = null) {
        // Both branches set force_generate to true; the conversation ID is added only when one is
        // given.
        val inputData = if (conversationId != null) {
            Data.Builder()
                .putBoolean("force_generate", true)
                .putString("target_conversation_id", conversationId)
                .build()
        } else {
            Data.Builder()
                .putBoolean("force_generate", true)
                .build()
        }
        val request = OneTimeWorkRequestBuilder<ProactiveWorker>()
            .setInputData(inputData)
            .build()
        // A plain enqueue rather than unique work, so each call queues a separate run even if one
        // is already pending.
        WorkManager.getInstance(context).enqueue(request)
        SolmeLog.d(TAG, "Instant proactive check triggered (forceGenerate=true, conversationId=$conversationId)")
    }

    suspend fun isRunning(context: Context): Boolean {
        // get() blocks until WorkManager answers, so it runs on the IO dispatcher, never on the
        // main thread.
        val workInfos = withContext(Dispatchers.IO) {
            WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(WORK_NAME).get()
        }
        // ENQUEUED counts as running because periodic work sits in that state between runs.
        return workInfos.any {
            it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED
        }
    }
}
