package com.renveren.solme.data.local.memory

import android.content.Context
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.MessageDigest
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MemoryMigrationHelper {

    private const val TAG = "MemoryMigration"
    private const val PREF_NAME = "solme_data"
    private const val KEY_MIGRATION_DONE = "memory_migrated_to_room"
    private const val KEY_MESSAGES_PREFIX = "messages_"

    /**
     * Returns the number of messages appended, or 0 when already migrated or when there is nothing
     * to import.
     */
    suspend fun migrateIfNeeded(context: Context): Int = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_MIGRATION_DONE, false)) {
            SolmeLog.d(TAG, "Migration already done, skip")
            return@withContext 0
        }

        val allKeys = prefs.all.keys
        val messageKeys = allKeys.filter { it.startsWith(KEY_MESSAGES_PREFIX) }

        if (messageKeys.isEmpty()) {
            // The flag is marked done with nothing to import, so later calls skip the key scan.
            prefs.edit().putBoolean(KEY_MIGRATION_DONE, true).apply()
            SolmeLog.d(TAG, "No legacy messages found, mark done")
            return@withContext 0
        }

        SolmeLog.i(TAG, "Starting migration: ${messageKeys.size} conversations to migrate")

        val gson = Gson()
        val type = object : TypeToken<List<Message>>() {}.type

        // Conversations and TAs are used to resolve the workspace folder name
        val conversationLegacyList = DataStore.getAllConversations(context)
        val taLegacyList = DataStore.getAllTAs(context)

        var totalMigrated = 0
        var failed = false

        for (key in messageKeys) {
            val convId = key.removePrefix(KEY_MESSAGES_PREFIX)
            try {
                val json = prefs.getString(key, null) ?: continue
                val messages: List<Message>? = gson.fromJson(json, type)
                if (messages.isNullOrEmpty()) continue

                // Find conversation and TA info for folder name
                val conv = conversationLegacyList.find { it.id == convId }
                val ta = conv?.taId?.let { taId -> taLegacyList.find { it.id == taId } }
                // The folder is the TA's workspace folder, then the conversation title, then the
                // raw conversation id.
                val folderName = ta?.workspaceFolder ?: conv?.title ?: convId
                val taFolder = WorkspaceManager.getTAFolder(context, folderName)

                // Initialize ConversationStore and import
                val store = ConversationStore.forWorkspace(context, taFolder)
                // A session that already holds messages was imported by an earlier, failed run.
                if (store.getMessageCount(convId) > 0) continue
                store.ensureSession(convId, conv?.title ?: "")

                // Importing in timestamp order keeps the new session's sequence chronological.
                // sortedBy is stable, so equal timestamps keep their stored order.
                for (message in messages.sortedBy { it.timestamp }) {
                    store.appendMessage(
                        sessionId = convId,
                        role = message.role,
                        content = message.content,
                        thinkingContent = message.thinkingContent,
                        osContent = message.osContent,
                        tokenCount = message.tokenCount
                    )
                    totalMigrated++
                }

                // Record imported messages as already-summarized so the periodic flush
                // doesn't pick them up again.
                markImportedAsSummarized(context, store, convId, messages)

                SolmeLog.d(TAG, "Migrated conversation=$convId, ${messages.size} msgs → $folderName")
            } catch (e: Exception) {
                // One bad conversation is logged and skipped, and the loop goes on with the rest.
                SolmeLog.e(TAG, "Failed to migrate conversation=$convId", e)
                failed = true
            }
        }

        // The flag is set only when no conversation threw above, so a later call retries the rest.
        // Legacy keys stay in place until cleanupLegacyData removes them; a retry skips sessions
        // that already hold messages.
        if (!failed) prefs.edit().putBoolean(KEY_MIGRATION_DONE, true).apply()
        SolmeLog.i(TAG, "Migration complete: $totalMigrated messages migrated")
        totalMigrated
    }

    fun isMigrated(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_MIGRATION_DONE, false)
    }

    /**
     * Record imported messages as already-summarized so the periodic flush
     * does not process them again.
     *
     * 1. Dedup hashes: stored in SharedPreferences `memory_dedup_<convId>`
     * 2. Diary marker: advanced via MemoryConfig.setLastDiaryMessageId
     */
    private suspend fun markImportedAsSummarized(
        context: Context,
        store: ConversationStore,
        convId: String,
        messages: List<Message>
    ) {
        // A failure here is only logged. The messages already appended stay imported.
        try {
            // 1. Compute content hashes (MD5) for all messages
            val hashes = messages
                .map { it.content.trim() }
                .filter { it.isNotEmpty() }
                .map { md5(it) }
                .toSet()

            if (hashes.isNotEmpty()) {
                // Merge into existing dedup hashes
                val prefs = context.getSharedPreferences(
                    "memory_dedup_$convId", Context.MODE_PRIVATE
                )
                val existing = prefs.getStringSet("daily_flushed_hashes", emptySet()) ?: emptySet()
                // The hashes are merged with the existing ones, not replacing them. The plus
                // operator builds a new set instead of changing the one returned by getStringSet.
                prefs.edit().putStringSet("daily_flushed_hashes", existing + hashes).apply()
                SolmeLog.d(TAG, "markImportedAsSummarized: ${hashes.size} hashes recorded for conv=$convId")
            }

            // 2. Advance diary marker to the last seq
            val maxSeq = store.getMaxSeq(convId)
            if (maxSeq > 0) {
                val currentMarker = MemoryConfig.getLastDiaryMessageId(context, convId)
                // The diary marker only moves forward and is never lowered below a value that is
                // already stored.
                if (maxSeq > currentMarker) {
                    MemoryConfig.setLastDiaryMessageId(context, convId, maxSeq)
                    SolmeLog.d(TAG, "markImportedAsSummarized: diary marker=$maxSeq for conv=$convId")
                }
            }
        } catch (e: Exception) {
            SolmeLog.w(TAG, "markImportedAsSummarized failed for conv=$convId (non-fatal)", e)
        }
    }

    private fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5")
        val hashBytes = digest.digest(text.toByteArray(Charsets.UTF_8))
        // MD5 gives 16 bytes, which become 32 lowercase hex characters with two per byte.
        return hashBytes.joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Remove legacy SharedPreferences message data after the migration is done.
     * Only removes keys matching `messages_*` prefix from `solme_data`.
     * Safe to call multiple times (after first cleanup, no messages_* keys remain).
     * No-op if migration was not completed.
     */
    fun cleanupLegacyData(context: Context): Int {
        synchronized(this) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Nothing is removed until migration has been marked done, and the return value is
            // then 0.
            if (!prefs.getBoolean(KEY_MIGRATION_DONE, false)) {
                return 0
            }
            val messageKeys = prefs.all.keys.filter { it.startsWith(KEY_MESSAGES_PREFIX) }
            val editor = prefs.edit()
            for (key in messageKeys) editor.remove(key)
            editor.apply()
            SolmeLog.i(TAG, "Cleaned up ${messageKeys.size} legacy message keys")
            return messageKeys.size
        }
    }
}
