/*
 * Keeps each conversation's tool call state in a map of MutableStateFlow, loaded lazily from
 * SharedPreferences on first access and rewritten as JSON after every mutation. Every mutator
 * seeds a missing flow from disk with getOrPut, builds a copied state, publishes it to the flow
 * and then saves it. Until init is called, loads return an empty state and saves do nothing, so
 * changes live only in memory. clearMemoryCache forces the next access to reload from disk.
 */
package com.renveren.solme.agent

import android.content.Context
import android.content.SharedPreferences
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared in-memory + persisted store for tool call history per conversation.
 *
 * Every mutation is written to SharedPreferences. An active tool call that was
 * saved as running is dropped when it is loaded back from disk.
 *
 * One [StateFlow] per conversationId, serialized as JSON via [org.json.JSONObject].
 */
object ToolCallHistoryStore {

    /**
     * Together with KEY_PREFIX this forms one preference entry per conversation, for example
     * conversation "42" is stored under "conv_42".
     */
    private const val PREF_NAME = "tool_call_history_store"
    private const val KEY_PREFIX = "conv_"

    private var appContext: Context? = null

    /** Without this call nothing is read from or written to disk. */
    fun init(context: Context) {
        // The application context is kept rather than the caller's context, so the object does not
        // hold on to a shorter-lived context.
        appContext = context.applicationContext
    }

    // ── Persistence ───────────────────────────────────────────────────────

    private fun getPrefs(): SharedPreferences? =
        appContext?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun loadFromDisk(conversationId: String): ConversationToolState {
        // With no context set, nothing can be read, so an empty state is returned.
        val prefs = getPrefs() ?: return ConversationToolState(activeToolCall = null, history = emptyList())
        val key = KEY_PREFIX + conversationId
        // A conversation with no saved entry starts empty.
        val stored = prefs.getString(key, null) ?: return ConversationToolState(activeToolCall = null, history = emptyList())

        return try {
            val root = JSONObject(stored)
            // optJSONObject yields null when "active" is absent, which is how a state saved
            // without an active call comes back.
            val activeJson = root.optJSONObject("active")
            val activeToolCall = activeJson?.deserializeToolCallInfo()

            // A missing "history" key loads as zero entries rather than failing.
            val historyArray = root.optJSONArray("history") ?: JSONArray()
            val history = (0 until historyArray.length()).map { i ->
                historyArray.getJSONObject(i).deserializeToolCallInfo()
            }

            // A call still marked as running cannot be running after a reload,
            // so it is not restored as the active call.
            val staleRunning = activeToolCall?.status == ToolCallStatus.RUNNING
            // The key is only written when non-null, so an absent or empty value both load as
            // null.
            val triggeringId = root.optString("triggeringMessageId", "").takeIf { it.isNotEmpty() }

            ConversationToolState(
                activeToolCall = if (staleRunning) null else activeToolCall,
                history = history,
                triggeringMessageId = triggeringId
            )
        } catch (e: Exception) {
            // Any parse failure, such as malformed JSON or a non-object history entry, gives an
            // empty state in memory while the stored string stays as it was.
            SolmeLog.e("ToolCallHistoryStore", "Failed to load from disk: ${e.message}")
            ConversationToolState(activeToolCall = null, history = emptyList())
        }
    }

    private fun saveToDisk(conversationId: String, state: ConversationToolState) {
        // Without init the new state is kept only in the flow.
        val prefs = getPrefs() ?: return
        try {
            val root = JSONObject().apply {
                // The "active" key is omitted when there is no active call, matching the null that
                // optJSONObject returns on load.
                state.activeToolCall?.let {
                    put("active", it.serializeToolCallInfo())
                }
                val historyArray = JSONArray()
                state.history.forEach { historyArray.put(it.serializeToolCallInfo()) }
                put("history", historyArray)
                state.triggeringMessageId?.let { put("triggeringMessageId", it) }
            }
            // The whole conversation entry is rewritten on each save, and apply() commits it
            // asynchronously.
            prefs.edit().putString(KEY_PREFIX + conversationId, root.toString()).apply()
        } catch (e: Exception) {
            SolmeLog.e("ToolCallHistoryStore", "Failed to save to disk: ${e.message}")
        }
    }

    private fun ToolCallInfo.serializeToolCallInfo(): JSONObject = JSONObject().apply {
        put("toolName", toolName)
        put("arguments", arguments)
        // A null result is stored as "", which loads back as null, so an empty-string result also
        // becomes null after a reload.
        put("result", result ?: "")
        put("status", status.name)
        triggeringMessageId?.let { put("triggeringMessageId", it) }
    }

    private fun JSONObject.deserializeToolCallInfo(): ToolCallInfo = ToolCallInfo(
        toolName = optString("toolName", "unknown"),
        arguments = optString("arguments", "{}"),
        result = optString("result", "").takeIf { it.isNotEmpty() },
        status = try {
            // An unknown status name makes valueOf throw, and a missing one defaults to FAILED, so
            // both load as FAILED.
            ToolCallStatus.valueOf(optString("status", ToolCallStatus.FAILED.name))
        } catch (_: Throwable) {
            ToolCallStatus.FAILED
        },
        triggeringMessageId = optString("triggeringMessageId", "").takeIf { it.isNotEmpty() }
    )

    // ── In-memory StateFlow ─────────────────────────────────────────────

    data class ConversationToolState(
        val activeToolCall: ToolCallInfo?,
        val history: List<ToolCallInfo>,
        val triggeringMessageId: String? = null
    )

    /**
     * Holds one flow per conversation id, created on first observe or mutation.
     */
    private val store = mutableMapOf<String, MutableStateFlow<ConversationToolState>>()

    fun observe(conversationId: String): StateFlow<ConversationToolState> {
        val existing = store[conversationId]
        if (existing != null) return existing.asStateFlow()
        // Only the first access reads disk, and later calls share the same flow, so observers see
        // every later mutation.
        val fresh = loadFromDisk(conversationId)
        val flow = MutableStateFlow(fresh)
        store[conversationId] = flow
        return flow.asStateFlow()
    }

    fun setActive(conversationId: String, info: ToolCallInfo?) {
        // Seeding from disk first means the change builds on persisted history instead of
        // replacing it with an empty state.
        val flow = store.getOrPut(conversationId) {
            MutableStateFlow(loadFromDisk(conversationId))
        }
        // Only the active call changes, and passing null clears it while history and triggering id
        // stay.
        val newState = flow.value.copy(activeToolCall = info)
        flow.value = newState
        saveToDisk(conversationId, newState)
    }

    fun append(conversationId: String, info: ToolCallInfo) {
        val flow = store.getOrPut(conversationId) {
            MutableStateFlow(loadFromDisk(conversationId))
        }
        val current = flow.value
        // Entries are appended at the end with no duplicate check.
        val newState = current.copy(history = current.history + info)
        flow.value = newState
        saveToDisk(conversationId, newState)
    }

    fun clearHistory(conversationId: String) {
        val flow = store.getOrPut(conversationId) {
            MutableStateFlow(loadFromDisk(conversationId))
        }
        // The active call and triggering id are kept, unlike reset.
        val newState = flow.value.copy(history = emptyList())
        flow.value = newState
        saveToDisk(conversationId, newState)
    }

    /**
     * Full reset: clears activeToolCall, history and triggeringMessageId, and
     * persists the empty state.
     */
    fun reset(conversationId: String) {
        val flow = store.getOrPut(conversationId) {
            MutableStateFlow(loadFromDisk(conversationId))
        }
        // An explicitly empty state is saved rather than the preference entry being removed.
        val cleared = ConversationToolState(activeToolCall = null, history = emptyList(), triggeringMessageId = null)
        flow.value = cleared
        saveToDisk(conversationId, cleared)
    }

    fun setTriggeringMessageId(conversationId: String, messageId: String?) {
        val flow = store.getOrPut(conversationId) {
            MutableStateFlow(loadFromDisk(conversationId))
        }
        val current = flow.value
        val newState = current.copy(triggeringMessageId = messageId)
        flow.value = newState
        saveToDisk(conversationId, newState)
    }

    /** Drops all in-memory flows; state is reloaded from disk on next access. */
    fun clearMemoryCache() {
        // Disk is untouched, and a reload will drop any active call that was saved as RUNNING.
        store.clear()
    }
}
