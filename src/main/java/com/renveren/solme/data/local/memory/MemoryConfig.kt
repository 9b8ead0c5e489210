package com.renveren.solme.data.local.memory

import android.content.Context
import android.content.SharedPreferences
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.EmbeddingConfig
import com.renveren.solme.data.prompt.DefaultTemplates

/**
 * Per-conversation Memory system configuration.
 *
 * Settings are stored in SharedPreferences namespaced by conversation ID.
 * Each conversation has its own memory configuration, allowing different
 * settings for different conversations.
 */
object MemoryConfig {
    /**
     * Each conversation has its own preferences file, named CONVERSATION_PREF_PREFIX plus its ID.
     * A key missing from that file falls back to the matching DEFAULT_ constant, never to a value
     * in the global file.
     */
    private const val GLOBAL_PREF_NAME = "memory_settings"
    private const val CONVERSATION_PREF_PREFIX = "memory_settings_"

    // Keys
    private const val KEY_MEMORY_ENABLED = "memory_enabled"
    /**
     * These key strings are the names stored on disk. Renaming one orphans any value already saved
     * under the old name. Each key must also be read and written with a single type.
     */
    private const val KEY_MAX_CONTEXT_TURNS = "max_context_turns"
    private const val KEY_MAX_CONTEXT_TOKENS = "max_context_tokens"
    private const val KEY_FLUSH_CHECK_INTERVAL_SECONDS = "flush_check_interval_seconds"
    private const val KEY_DAILY_FLUSH_BATCH_MINUTES = "daily_flush_batch_minutes"
    private const val KEY_LAST_DAILY_FLUSH_TS = "last_daily_flush_ts"
    private const val KEY_DEEP_DREAM_LOOKBACK_DAYS = "deep_dream_lookback_days"
    private const val KEY_MEMORY_MD_MAX_LENGTH = "memory_md_max_length"
    private const val KEY_FLUSH_ON_TRIM = "flush_on_trim"
    private const val KEY_FLUSH_ON_SWITCH_CONVERSATION = "flush_on_switch_conversation"
    private const val KEY_FLUSH_ON_APP_BACKGROUND = "flush_on_app_background"
    private const val KEY_FLUSH_ON_APP_EXIT = "flush_on_app_exit"
    private const val KEY_DEEP_DREAM_ENABLED = "deep_dream_enabled"
    private const val KEY_VECTOR_SEARCH_ENABLED = "vector_search_enabled"
    private const val KEY_FTS_ENABLED = "fts_enabled"
    private const val KEY_CONVERSATION_INDEX_ENABLED = "conversation_index_enabled"
    private const val KEY_PROACTIVE_IN_DISTILLATION = "proactive_in_distillation"

    // Vector search configuration keys
    private const val KEY_EMBEDDING_API_CONFIG_ID = "embedding_api_config_id"  // 对话级 Embedding 配置 ID
    private const val KEY_VECTOR_WEIGHT = "vector_weight"
    private const val KEY_KEYWORD_WEIGHT = "keyword_weight"
    private const val KEY_CHUNK_MAX_TOKENS = "chunk_max_tokens"
    private const val KEY_CHUNK_OVERLAP_TOKENS = "chunk_overlap_tokens"
    private const val KEY_TEMPORAL_DECAY_HALF_LIFE_DAYS = "temporal_decay_half_life_days"
    private const val KEY_MAX_RESULTS = "max_results"
    private const val KEY_MIN_SCORE = "min_score"

    // Prompt configuration keys
    private const val KEY_USE_CUSTOM_PROMPTS = "use_custom_prompts"
    private const val KEY_CUSTOM_SUMMARIZE_SYSTEM_PROMPT = "custom_summarize_system_prompt"
    private const val KEY_CUSTOM_SUMMARIZE_USER_PROMPT = "custom_summarize_user_prompt"
    private const val KEY_CUSTOM_DREAM_SYSTEM_PROMPT = "custom_dream_system_prompt"
    private const val KEY_CUSTOM_DREAM_USER_PROMPT = "custom_dream_user_prompt"
    private const val KEY_CUSTOM_DIARY_SYSTEM_PROMPT = "custom_diary_system_prompt"
    private const val KEY_CUSTOM_DIARY_USER_PROMPT = "custom_diary_user_prompt"
    private const val KEY_CUSTOM_MEMORY_SECTION_TEMPLATE = "custom_memory_section_template"
    private const val KEY_SCHEDULER_GUIDE_ENABLED = "scheduler_guide_enabled"
    private const val KEY_CUSTOM_SCHEDULER_GUIDE_TEMPLATE = "custom_scheduler_guide_template"
    private const val KEY_CUSTOM_SEGMENT_RULES_TEMPLATE = "custom_segment_rules_template"           // standard
    private const val KEY_CUSTOM_SEGMENT_RULES_TEMPLATE_LIGHT = "custom_segment_rules_template_light" // light

    // Segment fallback keys
    private const val KEY_SEGMENT_FALLBACK_ENABLED = "segment_fallback_enabled"
    private const val KEY_SEGMENT_FALLBACK_THRESHOLD = "segment_fallback_threshold"
    private const val KEY_SEGMENT_INTENSITY = "segment_intensity"

    // Agent mode keys
    private const val KEY_AGENT_ENABLED = "agent_enabled"
    private const val KEY_SHOW_TOOL_CALL_STATUS = "show_tool_call_status"
    private const val KEY_KEEP_TOOL_STATUS_HISTORY = "keep_tool_status_history"
    private const val KEY_MAX_TOOL_ROUNDS = "max_tool_rounds"

    // Time awareness keys
    private const val KEY_TIME_AWARENESS_MODE = "time_awareness_mode"
    private const val KEY_TIME_INJECTION_THRESHOLD_MIN = "time_injection_threshold_min"

    // Diary keys
    private const val KEY_DIARY_ENABLED = "diary_enabled"
    private const val KEY_DIARY_TRIGGER_THRESHOLD_MIN = "diary_trigger_threshold_min"
    private const val KEY_LAST_DIARY_MESSAGE_ID = "last_diary_message_id"
    private const val KEY_LAST_DIARY_TIME = "last_diary_time"

    // Defaults
    const val DEFAULT_MEMORY_ENABLED = false
    const val DEFAULT_MAX_CONTEXT_TURNS = 20
    const val DEFAULT_MAX_CONTEXT_TOKENS = 0
    const val DEFAULT_FLUSH_CHECK_INTERVAL_SECONDS = 30L
    const val DEFAULT_DAILY_FLUSH_BATCH_MINUTES = 2
    const val DEFAULT_DEEP_DREAM_LOOKBACK_DAYS = 1
    const val DEFAULT_DEEP_DREAM_ENABLED = false
    const val DEFAULT_VECTOR_SEARCH_ENABLED = false
    const val DEFAULT_FTS_ENABLED = true
    const val DEFAULT_CONVERSATION_INDEX_ENABLED = false
    const val DEFAULT_PROACTIVE_IN_DISTILLATION = false
    const val DEFAULT_MEMORY_MD_MAX_LENGTH = 2000
    const val DEFAULT_FLUSH_ON_TRIM = true
    const val DEFAULT_FLUSH_ON_SWITCH_CONVERSATION = true
    const val DEFAULT_FLUSH_ON_APP_BACKGROUND = true
    const val DEFAULT_FLUSH_ON_APP_EXIT = true
    const val DEFAULT_AGENT_ENABLED = false
    const val DEFAULT_SHOW_TOOL_CALL_STATUS = true
    const val DEFAULT_KEEP_TOOL_STATUS_HISTORY = true
    const val DEFAULT_MAX_TOOL_ROUNDS = 5
    /**
     * These bounds apply to both getMaxToolRounds and setMaxToolRounds.
     */
    const val MIN_MAX_TOOL_ROUNDS = 1
    const val MAX_MAX_TOOL_ROUNDS = 20

    // Vector search defaults
    const val DEFAULT_VECTOR_WEIGHT = 0.7f
    const val DEFAULT_KEYWORD_WEIGHT = 0.3f
    const val DEFAULT_CHUNK_MAX_TOKENS = 500
    const val DEFAULT_CHUNK_OVERLAP_TOKENS = 50
    const val DEFAULT_TEMPORAL_DECAY_HALF_LIFE_DAYS = 30
    const val DEFAULT_MAX_RESULTS = 10
    const val DEFAULT_MIN_SCORE = 0.1f

    // Prompt configuration defaults
    const val DEFAULT_USE_CUSTOM_PROMPTS = false
    const val DEFAULT_SCHEDULER_GUIDE_ENABLED = true
    const val DEFAULT_SEGMENT_FALLBACK_ENABLED = false
    /**
     * This default lies inside the 30..500 range that setSegmentFallbackThreshold enforces.
     */
    const val DEFAULT_SEGMENT_FALLBACK_THRESHOLD = 100

    // Segment intensity constants
    /** 标准分段 */
    const val SEGMENT_INTENSITY_STANDARD = 0
    /** 轻度分段 */
    const val SEGMENT_INTENSITY_LIGHT = 1

    // Time awareness defaults
    const val DEFAULT_TIME_AWARENESS_MODE = 0
    const val DEFAULT_TIME_INJECTION_THRESHOLD_MIN = 10

    // Diary defaults
    const val DEFAULT_DIARY_ENABLED = false
    const val DEFAULT_DIARY_TRIGGER_THRESHOLD_MIN = 5

    /**
     * Get SharedPreferences for a specific conversation.
     * @param context Application context
     * @param conversationId The conversation UUID, null for global defaults
     */
    private fun getPrefs(context: Context, conversationId: String? = null): SharedPreferences {
        // Null and empty IDs both select the shared global file. With ID "abc" the file is
        // "memory_settings_abc"; with ID "" it is "memory_settings", so an empty conversation ID
        // reads and writes the global settings.
        val prefName = if (conversationId.isNullOrEmpty()) {
            GLOBAL_PREF_NAME
        } else {
            CONVERSATION_PREF_PREFIX + conversationId
        }
        // MODE_PRIVATE limits the file to this app. The setters commit with apply(), which updates
        // the in-memory copy at once and writes to disk in the background, so a read right after a
        // set sees the new value.
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    }

    /**
     * Check if Memory system is enabled for a specific conversation.
     */
    fun isMemoryEnabled(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_MEMORY_ENABLED, DEFAULT_MEMORY_ENABLED)
    }

    /**
     * Enable or disable Memory system for a specific conversation.
     */
    fun setMemoryEnabled(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_MEMORY_ENABLED, enabled).apply()
    }

    /**
     * Check if Deep Dream is enabled for a specific conversation.
     */
    fun isDeepDreamEnabled(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_DEEP_DREAM_ENABLED, DEFAULT_DEEP_DREAM_ENABLED)
    }

    /**
     * Enable or disable Deep Dream for a specific conversation.
     */
    fun setDeepDreamEnabled(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_DEEP_DREAM_ENABLED, enabled).apply()
    }

    /**
     * Check if vector/semantic search is enabled for a specific conversation.
     */
    fun isVectorSearchEnabled(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_VECTOR_SEARCH_ENABLED, DEFAULT_VECTOR_SEARCH_ENABLED)
    }

    /**
     * Enable or disable vector/semantic search for a specific conversation.
     */
    fun setVectorSearchEnabled(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_VECTOR_SEARCH_ENABLED, enabled).apply()
    }

    /**
     * Check if full-text search is enabled for a specific conversation.
     */
    fun isFtsEnabled(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_FTS_ENABLED, DEFAULT_FTS_ENABLED)
    }

    /**
     * Enable or disable full-text search for a specific conversation.
     */
    fun setFtsEnabled(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_FTS_ENABLED, enabled).apply()
    }

    /**
     * Check if per-message conversation indexing is enabled.
     */
    fun isConversationIndexEnabled(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(
            KEY_CONVERSATION_INDEX_ENABLED, DEFAULT_CONVERSATION_INDEX_ENABLED
        )
    }

    /**
     * Enable or disable per-message conversation indexing.
     */
    fun setConversationIndexEnabled(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_CONVERSATION_INDEX_ENABLED, enabled).apply()
    }

    /**
     * Check if proactive search is allowed during distillation.
     */
    fun isProactiveInDistillation(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(
            KEY_PROACTIVE_IN_DISTILLATION, DEFAULT_PROACTIVE_IN_DISTILLATION
        )
    }

    /**
     * Enable or disable proactive search during distillation.
     */
    fun setProactiveInDistillation(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_PROACTIVE_IN_DISTILLATION, enabled).apply()
    }

    /**
     * Get the maximum number of conversation turns to include in context.
     */
    fun getMaxContextTurns(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_MAX_CONTEXT_TURNS, DEFAULT_MAX_CONTEXT_TURNS)
    }

    /**
     * Set the maximum number of conversation turns to include in context.
     */
    fun setMaxContextTurns(context: Context, conversationId: String, turns: Int) {
        // The value is floored at 0. Zero can be stored, and negative input becomes 0.
        getPrefs(context, conversationId).edit().putInt(KEY_MAX_CONTEXT_TURNS, turns.coerceAtLeast(0)).apply()
    }

    /**
     * Get the maximum token budget for conversation context.
     */
    fun getMaxContextTokens(context: Context, conversationId: String): Int {
        // The default is 0, and setMaxContextTokens accepts 0.
        return getPrefs(context, conversationId).getInt(KEY_MAX_CONTEXT_TOKENS, DEFAULT_MAX_CONTEXT_TOKENS)
    }

    /**
     * Set the maximum token budget for conversation context.
     */
    fun setMaxContextTokens(context: Context, conversationId: String, tokens: Int) {
        getPrefs(context, conversationId).edit().putInt(KEY_MAX_CONTEXT_TOKENS, tokens.coerceAtLeast(0)).apply()
    }

    /**
     * Get the flush check interval in seconds.
     */
    fun getFlushCheckIntervalSeconds(context: Context, conversationId: String): Long {
        return getPrefs(context, conversationId).getLong(KEY_FLUSH_CHECK_INTERVAL_SECONDS, DEFAULT_FLUSH_CHECK_INTERVAL_SECONDS)
    }

    /**
     * Set the flush check interval in seconds.
     */
    fun setFlushCheckIntervalSeconds(context: Context, conversationId: String, seconds: Long) {
        // The interval is floored at 1 second, so 0 or a negative value is stored as 1. The key is
        // a Long and must always be read with getLong.
        getPrefs(context, conversationId).edit().putLong(KEY_FLUSH_CHECK_INTERVAL_SECONDS, seconds.coerceAtLeast(1)).apply()
    }

    /**
     * Get the daily flush batch interval in minutes.
     */
    fun getDailyFlushBatchMinutes(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_DAILY_FLUSH_BATCH_MINUTES, DEFAULT_DAILY_FLUSH_BATCH_MINUTES)
    }

    /**
     * Set the daily flush batch interval in minutes.
     */
    fun setDailyFlushBatchMinutes(context: Context, conversationId: String, minutes: Int) {
        // This is floored at 0, unlike the flush check interval, which is floored at 1.
        getPrefs(context, conversationId).edit().putInt(KEY_DAILY_FLUSH_BATCH_MINUTES, minutes.coerceAtLeast(0)).apply()
    }

    /**
     * Get the timestamp of the last daily flush.
     */
    fun getLastDailyFlushTs(context: Context, conversationId: String): Long {
        // Returns 0 when no flush has been recorded. The setter stores the timestamp as given,
        // with no clamping.
        return getPrefs(context, conversationId).getLong(KEY_LAST_DAILY_FLUSH_TS, 0)
    }

    /**
     * Set the timestamp of the last daily flush.
     */
    fun setLastDailyFlushTs(context: Context, conversationId: String, ts: Long) {
        getPrefs(context, conversationId).edit().putLong(KEY_LAST_DAILY_FLUSH_TS, ts).apply()
    }

    /**
     * Get the deep dream lookback days.
     */
    fun getDeepDreamLookbackDays(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_DEEP_DREAM_LOOKBACK_DAYS, DEFAULT_DEEP_DREAM_LOOKBACK_DAYS)
    }

    /**
     * Set the deep dream lookback days.
     */
    fun setDeepDreamLookbackDays(context: Context, conversationId: String, days: Int) {
        // The value is floored at 1, so 0 is stored as 1.
        getPrefs(context, conversationId).edit().putInt(KEY_DEEP_DREAM_LOOKBACK_DAYS, days.coerceAtLeast(1)).apply()
    }

    /**
     * Get the MEMORY.md max length.
     */
    fun getMemoryMdMaxLength(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_MEMORY_MD_MAX_LENGTH, DEFAULT_MEMORY_MD_MAX_LENGTH)
    }

    /**
     * Set the MEMORY.md max length.
     */
    fun setMemoryMdMaxLength(context: Context, conversationId: String, length: Int) {
        // The value is floored at 100, so 50 is stored as 100. The default is 2000.
        getPrefs(context, conversationId).edit().putInt(KEY_MEMORY_MD_MAX_LENGTH, length.coerceAtLeast(100)).apply()
    }

    /**
     * Check if flush should occur when context is trimmed.
     */
    fun isFlushOnTrim(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_FLUSH_ON_TRIM, DEFAULT_FLUSH_ON_TRIM)
    }

    /**
     * Set flush on trim.
     */
    fun setFlushOnTrim(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_FLUSH_ON_TRIM, enabled).apply()
    }

    /**
     * Check if flush should occur when switching conversations.
     */
    fun isFlushOnSwitchConversation(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_FLUSH_ON_SWITCH_CONVERSATION, DEFAULT_FLUSH_ON_SWITCH_CONVERSATION)
    }

    /**
     * Set flush on switch conversation.
     */
    fun setFlushOnSwitchConversation(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_FLUSH_ON_SWITCH_CONVERSATION, enabled).apply()
    }

    /**
     * Check if flush should occur when app goes to background.
     */
    fun isFlushOnAppBackground(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_FLUSH_ON_APP_BACKGROUND, DEFAULT_FLUSH_ON_APP_BACKGROUND)
    }

    /**
     * Set flush on app background.
     */
    fun setFlushOnAppBackground(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_FLUSH_ON_APP_BACKGROUND, enabled).apply()
    }

    /**
     * Check if flush should occur when app is terminating.
     */
    fun isFlushOnAppExit(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_FLUSH_ON_APP_EXIT, DEFAULT_FLUSH_ON_APP_EXIT)
    }

    /**
     * Set flush on app exit.
     */
    fun setFlushOnAppExit(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_FLUSH_ON_APP_EXIT, enabled).apply()
    }

    // ==================== Embedding Configuration ====================

    /**
     * Get the global embedding configuration from DataStore.
     */
    fun getEmbeddingConfig(context: Context): EmbeddingConfig? {
        // This setting is global and involves no conversation ID.
        return DataStore.getEmbeddingConfig(context)
    }

    /**
     * Set the global embedding configuration in DataStore.
     */
    fun setEmbeddingConfig(context: Context, config: EmbeddingConfig) {
        DataStore.setEmbeddingConfig(context, config)
    }

    /**
     * Get conversation-specific embedding config ID.
     */
    fun getEmbeddingConfigId(context: Context, conversationId: String): String? {
        // Returns null when no ID has been saved for this conversation.
        return getPrefs(context, conversationId).getString(KEY_EMBEDDING_API_CONFIG_ID, null)
    }

    /**
     * Set conversation-specific embedding config ID.
     */
    fun setEmbeddingConfigId(context: Context, conversationId: String, configId: String?) {
        val editor = getPrefs(context, conversationId).edit()
        // An empty ID is removed rather than stored, so getEmbeddingConfigId returns null, never
        // "", and resolution moves on to the fallbacks.
        if (configId.isNullOrEmpty()) {
            editor.remove(KEY_EMBEDDING_API_CONFIG_ID)
        } else {
            editor.putString(KEY_EMBEDDING_API_CONFIG_ID, configId)
        }
        editor.apply()
    }

    /**
     * Get the embedding config for a specific conversation.
     * Falls back to the first available embedding config, then DataStore global config.
     *
     * @return The resolved EmbeddingConfig or null if no config is available
     */
    fun getEmbeddingConfigForConversation(context: Context, conversationId: String): EmbeddingConfig? {
        // Embedding configs are resolved in three steps: the conversation's own config ID, then
        // the first entry in DataStore's list, then DataStore's single global config. The list is
        // loaded once, so the ID lookup and the fallback see the same list. If the stored ID no
        // longer matches any listed config, the method does not fail; it falls through to the
        // first listed config.
        val allConfigs = DataStore.getEmbeddingConfigs(context)

        // 1. Try conversation-specific config ID
        val configId = getEmbeddingConfigId(context, conversationId)
        if (!configId.isNullOrEmpty()) {
            val config = allConfigs.find { it.id == configId }
            if (config != null) {
                return config
            }
        }

        // 2. Try first available embedding config from the list
        if (allConfigs.isNotEmpty()) {
            return allConfigs.first()
        }

        // 3. Try DataStore global embedding config
        val globalConfig = DataStore.getEmbeddingConfig(context)
        // The null check runs first, so only a non-null config reaches
        // EmbeddingConfig.isNullOrEmpty. A config rejected there is treated the same as a missing
        // one.
        if (globalConfig != null && !EmbeddingConfig.isNullOrEmpty(globalConfig)) {
            return globalConfig
        }

        // This returns null only when the list is empty and the global config is missing or
        // rejected.
        return null
    }

    // ==================== Vector Search Configuration ====================

    /**
     * Get the vector weight for hybrid search (0-1).
     */
    fun getVectorWeight(context: Context, conversationId: String): Float {
        // The stored value is always within 0..1 when written through setVectorWeight. When unset,
        // the result is DEFAULT_VECTOR_WEIGHT.
        return getPrefs(context, conversationId).getFloat(KEY_VECTOR_WEIGHT, DEFAULT_VECTOR_WEIGHT)
    }

    /**
     * Set the vector weight for hybrid search.
     */
    fun setVectorWeight(context: Context, conversationId: String, weight: Float) {
        // Each weight is clamped to 0..1 on its own, and the two are not normalized against each
        // other. The defaults 0.7 and 0.3 add up to 1, but setting the vector weight to 0.9 leaves
        // the keyword weight at 0.3, for a total of 1.2.
        getPrefs(context, conversationId).edit().putFloat(KEY_VECTOR_WEIGHT, weight.coerceIn(0f, 1f)).apply()
    }

    /**
     * Get the keyword weight for hybrid search (0-1).
     */
    fun getKeywordWeight(context: Context, conversationId: String): Float {
        return getPrefs(context, conversationId).getFloat(KEY_KEYWORD_WEIGHT, DEFAULT_KEYWORD_WEIGHT)
    }

    /**
     * Set the keyword weight for hybrid search.
     */
    fun setKeywordWeight(context: Context, conversationId: String, weight: Float) {
        getPrefs(context, conversationId).edit().putFloat(KEY_KEYWORD_WEIGHT, weight.coerceIn(0f, 1f)).apply()
    }

    /**
     * Get the maximum chunk size in tokens.
     */
    fun getChunkMaxTokens(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_CHUNK_MAX_TOKENS, DEFAULT_CHUNK_MAX_TOKENS)
    }

    /**
     * Set the maximum chunk size in tokens.
     */
    fun setChunkMaxTokens(context: Context, conversationId: String, tokens: Int) {
        // The value is floored at 50 with no upper bound, so 20 is stored as 50.
        getPrefs(context, conversationId).edit().putInt(KEY_CHUNK_MAX_TOKENS, tokens.coerceAtLeast(50)).apply()
    }

    /**
     * Get the chunk overlap in tokens.
     */
    fun getChunkOverlapTokens(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_CHUNK_OVERLAP_TOKENS, DEFAULT_CHUNK_OVERLAP_TOKENS)
    }

    /**
     * Set the chunk overlap in tokens.
     */
    fun setChunkOverlapTokens(context: Context, conversationId: String, tokens: Int) {
        // The value is floored at 0 and clamped without regard to the chunk size. The defaults
        // keep the overlap at 50 against a chunk size of 500.
        getPrefs(context, conversationId).edit().putInt(KEY_CHUNK_OVERLAP_TOKENS, tokens.coerceAtLeast(0)).apply()
    }

    /**
     * Get the temporal decay half-life in days.
     */
    fun getTemporalDecayHalfLifeDays(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_TEMPORAL_DECAY_HALF_LIFE_DAYS, DEFAULT_TEMPORAL_DECAY_HALF_LIFE_DAYS)
    }

    /**
     * Set the temporal decay half-life in days.
     */
    fun setTemporalDecayHalfLifeDays(context: Context, conversationId: String, days: Int) {
        // The value is floored at 1 day, so 0 or a negative input is stored as 1.
        getPrefs(context, conversationId).edit().putInt(KEY_TEMPORAL_DECAY_HALF_LIFE_DAYS, days.coerceAtLeast(1)).apply()
    }

    /**
     * Get the maximum number of search results.
     */
    fun getMaxResults(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_MAX_RESULTS, DEFAULT_MAX_RESULTS)
    }

    /**
     * Set the maximum number of search results.
     */
    fun setMaxResults(context: Context, conversationId: String, count: Int) {
        // The value is floored at 1, so 0 is stored as 1.
        getPrefs(context, conversationId).edit().putInt(KEY_MAX_RESULTS, count.coerceAtLeast(1)).apply()
    }

    /**
     * Get the minimum relevance score threshold.
     */
    fun getMinScore(context: Context, conversationId: String): Float {
        return getPrefs(context, conversationId).getFloat(KEY_MIN_SCORE, DEFAULT_MIN_SCORE)
    }

    /**
     * Set the minimum relevance score threshold.
     */
    fun setMinScore(context: Context, conversationId: String, score: Float) {
        // The score is clamped to 0..1, so 1.5 is stored as 1.0 and -0.2 as 0.0.
        getPrefs(context, conversationId).edit().putFloat(KEY_MIN_SCORE, score.coerceIn(0f, 1f)).apply()
    }

    // ==================== Prompt Configuration ====================

    /**
     * Check if custom prompts are enabled.
     */
    fun isUseCustomPrompts(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_USE_CUSTOM_PROMPTS, DEFAULT_USE_CUSTOM_PROMPTS)
    }

    /**
     * Set whether to use custom prompts.
     */
    fun setUseCustomPrompts(context: Context, conversationId: String, useCustom: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_USE_CUSTOM_PROMPTS, useCustom).apply()
    }

    // ==================== Time Awareness ====================

    /**
     * Get the time awareness mode.
     */
    fun getTimeAwarenessMode(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_TIME_AWARENESS_MODE, DEFAULT_TIME_AWARENESS_MODE)
    }

    /**
     * Set the time awareness mode.
     */
    fun setTimeAwarenessMode(context: Context, conversationId: String, mode: Int) {
        // Any Int is stored unchanged, with no range check.
        getPrefs(context, conversationId).edit().putInt(KEY_TIME_AWARENESS_MODE, mode).apply()
    }

    /**
     * Get the time awareness injection threshold in minutes.
     */
    fun getTimeInjectionThresholdMin(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_TIME_INJECTION_THRESHOLD_MIN, DEFAULT_TIME_INJECTION_THRESHOLD_MIN)
    }

    /**
     * Set the time awareness injection threshold in minutes.
     */
    fun setTimeInjectionThresholdMin(context: Context, conversationId: String, min: Int) {
        // The value is floored at 1, so 0 is stored as 1.
        getPrefs(context, conversationId).edit().putInt(KEY_TIME_INJECTION_THRESHOLD_MIN, min.coerceAtLeast(1)).apply()
    }

    // ==================== Agent Mode ====================

    /**
     * Check if agent mode is enabled for a specific conversation.
     */
    fun isAgentEnabled(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_AGENT_ENABLED, DEFAULT_AGENT_ENABLED)
    }

    /**
     * Enable or disable agent mode for a specific conversation.
     */
    fun setAgentEnabled(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_AGENT_ENABLED, enabled).apply()
    }

    /**
     * Check if tool call status messages should be shown.
     */
    fun isShowToolCallStatus(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_SHOW_TOOL_CALL_STATUS, DEFAULT_SHOW_TOOL_CALL_STATUS)
    }

    /**
     * Set whether to show tool call status messages.
     */
    fun setShowToolCallStatus(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_SHOW_TOOL_CALL_STATUS, enabled).apply()
    }

    /**
     * Check if tool status history should be kept.
     */
    fun isKeepToolStatusHistory(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_KEEP_TOOL_STATUS_HISTORY, DEFAULT_KEEP_TOOL_STATUS_HISTORY)
    }

    /**
     * Set whether to keep tool status history.
     */
    fun setKeepToolStatusHistory(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_KEEP_TOOL_STATUS_HISTORY, enabled).apply()
    }

    /**
     * Get the maximum number of tool call rounds per request.
     */
    fun getMaxToolRounds(context: Context, conversationId: String): Int {
        // The value is clamped on read as well as on write, so anything stored outside 1..20 still
        // gives a usable count. A stored 0 reads as 1 and a stored 50 reads as 20.
        return getPrefs(context, conversationId).getInt(KEY_MAX_TOOL_ROUNDS, DEFAULT_MAX_TOOL_ROUNDS)
            .coerceIn(MIN_MAX_TOOL_ROUNDS, MAX_MAX_TOOL_ROUNDS)
    }

    /**
     * Set the maximum number of tool call rounds per request.
     */
    fun setMaxToolRounds(context: Context, conversationId: String, rounds: Int) {
        // Out-of-range input is pulled into 1..20 before storing: 0 is saved as 1 and 25 as 20.
        getPrefs(context, conversationId).edit().putInt(KEY_MAX_TOOL_ROUNDS, rounds.coerceIn(MIN_MAX_TOOL_ROUNDS, MAX_MAX_TOOL_ROUNDS)).apply()
    }

    /**
     * Get the custom summarize system prompt, resolved through DefaultTemplates.
     */
    fun getCustomSummarizeSystemPrompt(context: Context, conversationId: String): String? {
        val raw = getPrefs(context, conversationId)
            .getString(KEY_CUSTOM_SUMMARIZE_SYSTEM_PROMPT, null)
        // The system prompts and the memory section, scheduler guide and standard segment
        // templates go through DefaultTemplates.resolveCustom, each under its own fixed name. The
        // user prompt templates are returned exactly as stored.
        return DefaultTemplates.resolveCustom(context, "summarize_system", raw)
    }

    /**
     * Set the custom summarize system prompt.
     */
    fun setCustomSummarizeSystemPrompt(context: Context, conversationId: String, prompt: String?) {
        // Passing null removes the key, because SharedPreferences treats putString with null as
        // remove. The same holds for the other prompt and template setters.
        getPrefs(context, conversationId).edit().putString(KEY_CUSTOM_SUMMARIZE_SYSTEM_PROMPT, prompt).apply()
    }

    /**
     * Get the custom summarize user prompt template.
     */
    fun getCustomSummarizeUserPrompt(context: Context, conversationId: String): String? {
        // Returned as stored, without DefaultTemplates resolution, and null when unset.
        return getPrefs(context, conversationId).getString(KEY_CUSTOM_SUMMARIZE_USER_PROMPT, null)
    }

    /**
     * Set the custom summarize user prompt template.
     */
    fun setCustomSummarizeUserPrompt(context: Context, conversationId: String, prompt: String?) {
        getPrefs(context, conversationId).edit().putString(KEY_CUSTOM_SUMMARIZE_USER_PROMPT, prompt).apply()
    }

    /**
     * Get the custom dream system prompt, resolved through DefaultTemplates.
     */
    fun getCustomDreamSystemPrompt(context: Context, conversationId: String): String? {
        val raw = getPrefs(context, conversationId)
            .getString(KEY_CUSTOM_DREAM_SYSTEM_PROMPT, null)
        return DefaultTemplates.resolveCustom(context, "dream_system", raw)
    }

    /**
     * Set the custom dream system prompt.
     */
    fun setCustomDreamSystemPrompt(context: Context, conversationId: String, prompt: String?) {
        getPrefs(context, conversationId).edit().putString(KEY_CUSTOM_DREAM_SYSTEM_PROMPT, prompt).apply()
    }

    /**
     * Get the custom dream user prompt template.
     */
    fun getCustomDreamUserPrompt(context: Context, conversationId: String): String? {
        return getPrefs(context, conversationId).getString(KEY_CUSTOM_DREAM_USER_PROMPT, null)
    }

    /**
     * Set the custom dream user prompt template.
     */
    fun setCustomDreamUserPrompt(context: Context, conversationId: String, prompt: String?) {
        getPrefs(context, conversationId).edit().putString(KEY_CUSTOM_DREAM_USER_PROMPT, prompt).apply()
    }

    /**
     * Get the custom diary system prompt, resolved through DefaultTemplates.
     */
    fun getCustomDiarySystemPrompt(context: Context, conversationId: String): String? {
        val raw = getPrefs(context, conversationId)
            .getString(KEY_CUSTOM_DIARY_SYSTEM_PROMPT, null)
        return DefaultTemplates.resolveCustom(context, "diary_system", raw)
    }

    /**
     * Set the custom diary system prompt.
     */
    fun setCustomDiarySystemPrompt(context: Context, conversationId: String, prompt: String?) {
        getPrefs(context, conversationId).edit().putString(KEY_CUSTOM_DIARY_SYSTEM_PROMPT, prompt).apply()
    }

    /**
     * Get the custom diary user prompt template.
     */
    fun getCustomDiaryUserPrompt(context: Context, conversationId: String): String? {
        return getPrefs(context, conversationId).getString(KEY_CUSTOM_DIARY_USER_PROMPT, null)
    }

    /**
     * Set the custom diary user prompt template.
     */
    fun setCustomDiaryUserPrompt(context: Context, conversationId: String, prompt: String?) {
        getPrefs(context, conversationId).edit().putString(KEY_CUSTOM_DIARY_USER_PROMPT, prompt).apply()
    }

    /**
     * Get the custom memory section template, resolved through DefaultTemplates.
     */
    fun getCustomMemorySectionTemplate(context: Context, conversationId: String): String? {
        val raw = getPrefs(context, conversationId)
            .getString(KEY_CUSTOM_MEMORY_SECTION_TEMPLATE, null)
        return DefaultTemplates.resolveCustom(context, "memory_section", raw)
    }

    // ==================== Scheduler Guide ====================

    /**
     * Check if the automatic scheduler guide prompt is enabled.
     */
    fun isSchedulerGuideEnabled(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(
            KEY_SCHEDULER_GUIDE_ENABLED, DEFAULT_SCHEDULER_GUIDE_ENABLED
        )
    }

    /**
     * Set whether the scheduler guide is enabled.
     */
    fun setSchedulerGuideEnabled(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_SCHEDULER_GUIDE_ENABLED, enabled).apply()
    }

    /**
     * Get the custom scheduler guide template (null = use default).
     */
    fun getCustomSchedulerGuideTemplate(context: Context, conversationId: String): String? {
        val raw = getPrefs(context, conversationId)
            .getString(KEY_CUSTOM_SCHEDULER_GUIDE_TEMPLATE, null)
        return DefaultTemplates.resolveCustom(context, "scheduler_guide", raw)
    }

    /**
     * Set the custom scheduler guide template.
     */
    fun setCustomSchedulerGuideTemplate(context: Context, conversationId: String, template: String?) {
        getPrefs(context, conversationId).edit()
            .putString(KEY_CUSTOM_SCHEDULER_GUIDE_TEMPLATE, template).apply()
    }

    /**
     * Set the custom memory section template.
     */
    fun setCustomMemorySectionTemplate(context: Context, conversationId: String, template: String?) {
        getPrefs(context, conversationId).edit().putString(KEY_CUSTOM_MEMORY_SECTION_TEMPLATE, template).apply()
    }

    // === Segment Rules ===
    // 按分段强度分离存储。
    // standard → KEY_CUSTOM_SEGMENT_RULES_TEMPLATE
    // light    → KEY_CUSTOM_SEGMENT_RULES_TEMPLATE_LIGHT

    /**
     * Get the custom segment rules template for the given intensity.
     */
    fun getCustomSegmentRulesTemplate(
        context: Context,
        conversationId: String,
        intensity: Int = SEGMENT_INTENSITY_STANDARD
    ): String? {
        // Only SEGMENT_INTENSITY_LIGHT selects the light key. Any other value, including one
        // outside 0..1, uses the standard key.
        val key = if (intensity == SEGMENT_INTENSITY_LIGHT)
            KEY_CUSTOM_SEGMENT_RULES_TEMPLATE_LIGHT
        else
            KEY_CUSTOM_SEGMENT_RULES_TEMPLATE
        // When nothing was saved for the light intensity, the result is null and no default is
        // substituted.
        val raw = getPrefs(context, conversationId).getString(key, null)
        // Only the standard template is resolved through DefaultTemplates
        return if (intensity == SEGMENT_INTENSITY_LIGHT) raw
               else DefaultTemplates.resolveCustom(context, "segment_rules", raw)
    }

    /**
     * Set the custom segment rules template for the given intensity.
     * Pass null to revert to default (removes the key).
     */
    fun setCustomSegmentRulesTemplate(
        context: Context,
        conversationId: String,
        template: String?,
        intensity: Int = SEGMENT_INTENSITY_STANDARD
    ) {
        // This key choice must match the one in getCustomSegmentRulesTemplate, or a saved template
        // would be written under a key the getter never reads.
        val key = if (intensity == SEGMENT_INTENSITY_LIGHT)
            KEY_CUSTOM_SEGMENT_RULES_TEMPLATE_LIGHT
        else
            KEY_CUSTOM_SEGMENT_RULES_TEMPLATE
        // In SharedPreferences, putString with a null value removes the key, which is what makes
        // null revert to the default.
        getPrefs(context, conversationId).edit().putString(key, template).apply()
    }

    // === Segment Fallback ===

    /**
     * Check if segment fallback splitter is enabled.
     */
    fun isSegmentFallbackEnabled(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(
            KEY_SEGMENT_FALLBACK_ENABLED, DEFAULT_SEGMENT_FALLBACK_ENABLED
        )
    }

    /**
     * Set whether segment fallback splitter is enabled.
     */
    fun setSegmentFallbackEnabled(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_SEGMENT_FALLBACK_ENABLED, enabled).apply()
    }

    /**
     * Get the text length threshold for fallback splitting.
     */
    fun getSegmentFallbackThreshold(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(
            KEY_SEGMENT_FALLBACK_THRESHOLD, DEFAULT_SEGMENT_FALLBACK_THRESHOLD
        )
    }

    /**
     * Set the text length threshold for fallback splitting.
     */
    fun setSegmentFallbackThreshold(context: Context, conversationId: String, threshold: Int) {
        // The threshold is clamped to 30..500: 10 is stored as 30 and 1000 as 500. The default of
        // 100 lies inside this range.
        getPrefs(context, conversationId).edit()
            .putInt(KEY_SEGMENT_FALLBACK_THRESHOLD, threshold.coerceIn(30, 500)).apply()
    }

    /**
     * Get the segment intensity (0=standard, 1=light).
     */
    fun getSegmentIntensity(context: Context, conversationId: String): Int {
        // No clamping happens on read. When nothing is stored, the result is
        // SEGMENT_INTENSITY_STANDARD.
        return getPrefs(context, conversationId).getInt(KEY_SEGMENT_INTENSITY, SEGMENT_INTENSITY_STANDARD)
    }

    /**
     * Set the segment intensity (0=standard, 1=light).
     */
    fun setSegmentIntensity(context: Context, conversationId: String, intensity: Int) {
        // The value is clamped to 0..1 on write, so 2 is stored as 1 and -1 as 0.
        getPrefs(context, conversationId).edit().putInt(KEY_SEGMENT_INTENSITY, intensity.coerceIn(0, 1)).apply()
    }

    /**
     * Writes this conversation's settings to disk now. The setters use apply(), whose write runs
     * in the background; commit() waits until the file holds every value set so far.
     */
    fun syncMemorySettings(context: Context, conversationId: String) {
        getPrefs(context, conversationId).edit().commit()
    }

    /**
     * Reset all settings to defaults for a specific conversation.
     */
    fun resetToDefaults(context: Context, conversationId: String) {
        // Defaults are written back as explicit values instead of clearing the file, so a reset
        // conversation keeps these numbers even if a DEFAULT_ constant later changes. Keys not
        // listed here survive a reset unchanged: the last daily flush timestamp, the custom prompt
        // flag and all custom templates, the scheduler guide, segment settings, time awareness,
        // keep tool status history, max tool rounds and last diary time.
        getPrefs(context, conversationId).edit().apply {
            putBoolean(KEY_MEMORY_ENABLED, DEFAULT_MEMORY_ENABLED)
            putInt(KEY_MAX_CONTEXT_TURNS, DEFAULT_MAX_CONTEXT_TURNS)
            putInt(KEY_MAX_CONTEXT_TOKENS, DEFAULT_MAX_CONTEXT_TOKENS)
            // This must stay putLong because the getter reads the key with getLong.
            // SharedPreferences throws ClassCastException when a key holds a different type than
            // the one requested.
            putLong(KEY_FLUSH_CHECK_INTERVAL_SECONDS, DEFAULT_FLUSH_CHECK_INTERVAL_SECONDS)
            putInt(KEY_DAILY_FLUSH_BATCH_MINUTES, DEFAULT_DAILY_FLUSH_BATCH_MINUTES)
            putBoolean(KEY_DEEP_DREAM_ENABLED, DEFAULT_DEEP_DREAM_ENABLED)
            putInt(KEY_DEEP_DREAM_LOOKBACK_DAYS, DEFAULT_DEEP_DREAM_LOOKBACK_DAYS)
            putInt(KEY_MEMORY_MD_MAX_LENGTH, DEFAULT_MEMORY_MD_MAX_LENGTH)
            putBoolean(KEY_FLUSH_ON_TRIM, DEFAULT_FLUSH_ON_TRIM)
            putBoolean(KEY_FLUSH_ON_SWITCH_CONVERSATION, DEFAULT_FLUSH_ON_SWITCH_CONVERSATION)
            putBoolean(KEY_FLUSH_ON_APP_BACKGROUND, DEFAULT_FLUSH_ON_APP_BACKGROUND)
            putBoolean(KEY_FLUSH_ON_APP_EXIT, DEFAULT_FLUSH_ON_APP_EXIT)
            putBoolean(KEY_VECTOR_SEARCH_ENABLED, DEFAULT_VECTOR_SEARCH_ENABLED)
            putBoolean(KEY_FTS_ENABLED, DEFAULT_FTS_ENABLED)
            putBoolean(KEY_CONVERSATION_INDEX_ENABLED, DEFAULT_CONVERSATION_INDEX_ENABLED)
            putBoolean(KEY_PROACTIVE_IN_DISTILLATION, DEFAULT_PROACTIVE_IN_DISTILLATION)
            putBoolean(KEY_AGENT_ENABLED, DEFAULT_AGENT_ENABLED)
            putBoolean(KEY_SHOW_TOOL_CALL_STATUS, DEFAULT_SHOW_TOOL_CALL_STATUS)
            putFloat(KEY_VECTOR_WEIGHT, DEFAULT_VECTOR_WEIGHT)
            putFloat(KEY_KEYWORD_WEIGHT, DEFAULT_KEYWORD_WEIGHT)
            putInt(KEY_CHUNK_MAX_TOKENS, DEFAULT_CHUNK_MAX_TOKENS)
            putInt(KEY_CHUNK_OVERLAP_TOKENS, DEFAULT_CHUNK_OVERLAP_TOKENS)
            putInt(KEY_TEMPORAL_DECAY_HALF_LIFE_DAYS, DEFAULT_TEMPORAL_DECAY_HALF_LIFE_DAYS)
            putInt(KEY_MAX_RESULTS, DEFAULT_MAX_RESULTS)
            putFloat(KEY_MIN_SCORE, DEFAULT_MIN_SCORE)
            // The ID is removed rather than set to an empty string, so embedding resolution falls
            // to the first listed config.
            remove(KEY_EMBEDDING_API_CONFIG_ID)
            // Diary settings
            putBoolean(KEY_DIARY_ENABLED, DEFAULT_DIARY_ENABLED)
            putInt(KEY_DIARY_TRIGGER_THRESHOLD_MIN, DEFAULT_DIARY_TRIGGER_THRESHOLD_MIN)
            // This is stored as a Long to match getLastDiaryMessageId. The value 0 equals that
            // getter's default, so after a reset the diary cursor reads as never set.
            putLong(KEY_LAST_DIARY_MESSAGE_ID, 0)
        }.apply()
    }

    // ==================== Diary Configuration ====================

    /**
     * Check if Diary is enabled.
     */
    fun isDiaryEnabled(context: Context, conversationId: String): Boolean {
        return getPrefs(context, conversationId).getBoolean(KEY_DIARY_ENABLED, DEFAULT_DIARY_ENABLED)
    }

    /**
     * Enable or disable Diary for a specific conversation.
     */
    fun setDiaryEnabled(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_DIARY_ENABLED, enabled).apply()
    }

    /**
     * Get the Diary trigger threshold in minutes.
     */
    fun getDiaryTriggerThresholdMin(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_DIARY_TRIGGER_THRESHOLD_MIN, DEFAULT_DIARY_TRIGGER_THRESHOLD_MIN)
    }

    /**
     * Set the Diary trigger threshold in minutes.
     */
    fun setDiaryTriggerThresholdMin(context: Context, conversationId: String, min: Int) {
        // The value is floored at 1, so 0 is stored as 1.
        getPrefs(context, conversationId).edit().putInt(KEY_DIARY_TRIGGER_THRESHOLD_MIN, min.coerceAtLeast(1)).apply()
    }

    /**
     * Get the last message ID at which Diary was triggered.
     */
    fun getLastDiaryMessageId(context: Context, conversationId: String): Long {
        // Returns 0 when never set. resetToDefaults also writes 0 here.
        return getPrefs(context, conversationId).getLong(KEY_LAST_DIARY_MESSAGE_ID, 0)
    }

    /**
     * Set the last message ID at which Diary was triggered.
     */
    fun setLastDiaryMessageId(context: Context, conversationId: String, id: Long) {
        getPrefs(context, conversationId).edit().putLong(KEY_LAST_DIARY_MESSAGE_ID, id).apply()
    }

    /**
     * Get the timestamp of the last Diary trigger.
     */
    fun getLastDiaryTime(context: Context, conversationId: String): Long {
        // Returns 0 when never set. resetToDefaults does not touch this key.
        return getPrefs(context, conversationId).getLong(KEY_LAST_DIARY_TIME, 0)
    }

    /**
     * Set the timestamp of the last Diary trigger.
     */
    fun setLastDiaryTime(context: Context, conversationId: String, time: Long) {
        getPrefs(context, conversationId).edit().putLong(KEY_LAST_DIARY_TIME, time).apply()
    }
}
