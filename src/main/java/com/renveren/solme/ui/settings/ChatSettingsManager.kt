/*
 * Stores chat display preferences in SharedPreferences. App-wide values go in the "chat_settings"
 * file, and per-conversation values go in a separate file for each conversation id. Several
 * per-conversation getters fall back to the global value when the conversation has none yet. They
 * copy that value into the conversation file and return it, so a later global change no longer
 * reaches that conversation. Thinking mode also converts an older boolean "show_thinking" key into
 * the three-state int, and the bracket style mode is rewritten once into flag form. Every setter
 * uses apply(), which updates the in-memory values at once and writes to disk in the background.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import android.content.SharedPreferences
import com.renveren.solme.R

object ChatSettingsManager {
    private const val PREF_NAME = "chat_settings"
    private const val KEY_THINKING_MODE = "thinking_mode"
    private const val KEY_SHOW_THINKING_DURATION = "show_thinking_duration"
    private const val KEY_SHOW_TOKENS = "show_tokens"
    private const val KEY_STREAM_THINKING = "stream_thinking"

    // three-state: 0 = 不开启, 1 = 自动展开, 2 = 不自动展开
    const val THINKING_OFF = 0
    const val THINKING_AUTO_EXPAND = 1
    const val THINKING_NO_EXPAND = 2

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Each conversation id gets its own preferences file, named "chat_settings_" followed by the
     * id, so per-conversation keys can reuse the global key names without clashing.
     */
    private fun getConvPrefs(context: Context, conversationId: String): SharedPreferences {
        return context.getSharedPreferences("${PREF_NAME}_$conversationId", Context.MODE_PRIVATE)
    }

    /**
     * Resolves in this order: the conversation's own value, then the legacy global boolean, then
     * the global int, then THINKING_AUTO_EXPAND. The two middle cases save their result into the
     * conversation file, so the fallback runs only once per conversation.
     */
    fun getThinkingMode(context: Context, conversationId: String): Int {
        val convPrefs = getConvPrefs(context, conversationId)
        if (convPrefs.contains(KEY_THINKING_MODE)) {
            return convPrefs.getInt(KEY_THINKING_MODE, THINKING_AUTO_EXPAND)
        }

        // migrate from global if exists
        val globalPrefs = getPrefs(context)
        // The old boolean key counts only while no global thinking_mode exists. True becomes
        // THINKING_AUTO_EXPAND and false becomes THINKING_OFF, and the global file is left
        // unconverted here.
        if (globalPrefs.contains("show_thinking") && !globalPrefs.contains(KEY_THINKING_MODE)) {
            val migrated = if (globalPrefs.getBoolean("show_thinking", false)) THINKING_AUTO_EXPAND else THINKING_OFF
            setThinkingMode(context, conversationId, migrated)
            return migrated
        }
        // migrate from global thinking_mode
        if (globalPrefs.contains(KEY_THINKING_MODE)) {
            // Whatever int is stored globally is copied as it is, with no range check against the
            // three modes.
            val gMode = globalPrefs.getInt(KEY_THINKING_MODE, THINKING_AUTO_EXPAND)
            setThinkingMode(context, conversationId, gMode)
            return gMode
        }

        // When nothing is stored anywhere, the default is returned without being written, so a
        // global value set later can still be picked up.
        return THINKING_AUTO_EXPAND
    }

    fun setThinkingMode(context: Context, conversationId: String, mode: Int) {
        getConvPrefs(context, conversationId).edit().putInt(KEY_THINKING_MODE, mode).apply()
    }

    /**
     * Global counterpart. Unlike the per-conversation path, it writes the converted legacy value
     * back into the global file, so later calls take the plain getInt path and ignore
     * show_thinking.
     */
    fun getThinkingMode(context: Context): Int {
        val prefs = getPrefs(context)
        if (prefs.contains("show_thinking") && !prefs.contains(KEY_THINKING_MODE)) {
            val migrated = if (prefs.getBoolean("show_thinking", false)) THINKING_AUTO_EXPAND else THINKING_OFF
            prefs.edit().putInt(KEY_THINKING_MODE, migrated).apply()
            return migrated
        }
        return prefs.getInt(KEY_THINKING_MODE, THINKING_AUTO_EXPAND)
    }

    fun setThinkingMode(context: Context, mode: Int) {
        getPrefs(context).edit().putInt(KEY_THINKING_MODE, mode).apply()
    }

    /**
     * Has no global fallback, so a conversation with nothing stored shows the duration.
     */
    fun isShowThinkingDuration(context: Context, conversationId: String): Boolean {
        return getConvPrefs(context, conversationId).getBoolean(KEY_SHOW_THINKING_DURATION, true)
    }

    fun setShowThinkingDuration(context: Context, conversationId: String, show: Boolean) {
        getConvPrefs(context, conversationId).edit().putBoolean(KEY_SHOW_THINKING_DURATION, show).apply()
    }

    /**
     * Uses the same copy-on-first-read scheme as thinking mode. When neither file has the key, it
     * returns false and writes nothing.
     */
    fun isShowTokens(context: Context, conversationId: String): Boolean {
        val convPrefs = getConvPrefs(context, conversationId)
        if (convPrefs.contains(KEY_SHOW_TOKENS)) {
            return convPrefs.getBoolean(KEY_SHOW_TOKENS, false)
        }
        // migrate from global
        val prefs = getPrefs(context)
        if (prefs.contains(KEY_SHOW_TOKENS)) {
            val global = prefs.getBoolean(KEY_SHOW_TOKENS, false)
            setShowTokens(context, conversationId, global)
            return global
        }
        return false
    }

    fun setShowTokens(context: Context, conversationId: String, show: Boolean) {
        getConvPrefs(context, conversationId).edit().putBoolean(KEY_SHOW_TOKENS, show).apply()
    }

    // ---- global fallbacks ----
    fun isShowTokens(context: Context): Boolean = getPrefs(context).getBoolean(KEY_SHOW_TOKENS, false)
    /**
     * Only affects conversations that have not yet read and copied their own value.
     */
    fun setShowTokens(context: Context, show: Boolean) = getPrefs(context).edit().putBoolean(KEY_SHOW_TOKENS, show).apply()

    /**
     * Uses the same copy-on-first-read scheme, defaulting to false when neither file has the key.
     */
    fun isStreamThinking(context: Context, conversationId: String): Boolean {
        val convPrefs = getConvPrefs(context, conversationId)
        if (convPrefs.contains(KEY_STREAM_THINKING)) {
            return convPrefs.getBoolean(KEY_STREAM_THINKING, false)
        }
        val prefs = getPrefs(context)
        if (prefs.contains(KEY_STREAM_THINKING)) {
            val global = prefs.getBoolean(KEY_STREAM_THINKING, false)
            setStreamThinking(context, conversationId, global)
            return global
        }
        return false
    }

    fun setStreamThinking(context: Context, conversationId: String, stream: Boolean) {
        getConvPrefs(context, conversationId).edit().putBoolean(KEY_STREAM_THINKING, stream).apply()
    }

    fun isStreamThinking(context: Context): Boolean = getPrefs(context).getBoolean(KEY_STREAM_THINKING, false)
    fun setStreamThinking(context: Context, stream: Boolean) = getPrefs(context).edit().putBoolean(KEY_STREAM_THINKING, stream).apply()

    private const val KEY_MOOD_ENABLED = "mood_enabled"
    fun isMoodEnabled(context: Context): Boolean = getPrefs(context).getBoolean(KEY_MOOD_ENABLED, false)
    fun setMoodEnabled(context: Context, enabled: Boolean) = getPrefs(context).edit().putBoolean(KEY_MOOD_ENABLED, enabled).apply()

    private const val KEY_PERSISTENT_NOTIF_ENABLED = "persistent_notif_enabled"
    private const val KEY_PERSISTENT_NOTIF_TEXT = "persistent_notif_text"

    fun isPersistentNotificationEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_PERSISTENT_NOTIF_ENABLED, false)
    fun setPersistentNotificationEnabled(context: Context, enabled: Boolean) =
        getPrefs(context).edit().putBoolean(KEY_PERSISTENT_NOTIF_ENABLED, enabled).apply()
    /**
     * The resource text is the default for a missing key. The elvis repeats it because getString
     * is declared to return a nullable String.
     */
    fun getPersistentNotificationText(context: Context): String =
        getPrefs(context).getString(KEY_PERSISTENT_NOTIF_TEXT, context.getString(R.string.settings_default_notif_text)) ?: context.getString(R.string.settings_default_notif_text)
    fun setPersistentNotificationText(context: Context, text: String) =
        getPrefs(context).edit().putString(KEY_PERSISTENT_NOTIF_TEXT, text).apply()

    // ---- Typing indicator ----
    private const val KEY_TYPING_INDICATOR_ENABLED = "typing_indicator_enabled"
    /**
     * Typing indicator text lives in the global file, one key per conversation, formed from this
     * prefix plus the conversation id.
     */
    private const val KEY_TYPING_INDICATOR_TEXT_PREFIX = "typing_indicator_text_"

    fun isTypingIndicatorEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_TYPING_INDICATOR_ENABLED, true)

    fun setTypingIndicatorEnabled(context: Context, enabled: Boolean) =
        getPrefs(context).edit().putBoolean(KEY_TYPING_INDICATOR_ENABLED, enabled).apply()

    /**
     * An empty or whitespace-only stored text falls back to the string resource, so saving ""
     * resets the conversation to the default.
     */
    fun getTypingIndicatorText(context: Context, conversationId: String): String =
        getPrefs(context).getString("${KEY_TYPING_INDICATOR_TEXT_PREFIX}$conversationId", "")
            ?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.settings_typing_indicator_default)

    fun setTypingIndicatorText(context: Context, conversationId: String, text: String) =
        getPrefs(context).edit().putString("${KEY_TYPING_INDICATOR_TEXT_PREFIX}$conversationId", text).apply()

    // ---- chat avatar size ----
    private const val KEY_CHAT_AVATAR_SIZE = "chat_avatar_size"
    const val DEFAULT_CHAT_AVATAR_SIZE = 44
    const val MIN_CHAT_AVATAR_SIZE = 32
    const val MAX_CHAT_AVATAR_SIZE = 64

    /**
     * Clamped when read, not when written. A stored 80 reads back as 64 and a stored 20 as 32,
     * while the raw value stays in the file.
     */
    fun getChatAvatarSize(context: Context): Int =
        getPrefs(context).getInt(KEY_CHAT_AVATAR_SIZE, DEFAULT_CHAT_AVATAR_SIZE).coerceIn(MIN_CHAT_AVATAR_SIZE, MAX_CHAT_AVATAR_SIZE)

    /**
     * Accepts any Int; the range is enforced only by getChatAvatarSize.
     */
    fun setChatAvatarSize(context: Context, size: Int) =
        getPrefs(context).edit().putInt(KEY_CHAT_AVATAR_SIZE, size).apply()

    // ---- global font size ----
    private const val KEY_GLOBAL_FONT_SIZE = "global_font_size"
    const val DEFAULT_GLOBAL_FONT_SIZE = 14
    const val MIN_GLOBAL_FONT_SIZE = 11
    const val MAX_GLOBAL_FONT_SIZE = 22

    /**
     * Uses the same read-time clamp: a stored 9 gives 11 and a stored 30 gives 22.
     */
    fun getGlobalFontSize(context: Context): Int =
        getPrefs(context).getInt(KEY_GLOBAL_FONT_SIZE, DEFAULT_GLOBAL_FONT_SIZE).coerceIn(MIN_GLOBAL_FONT_SIZE, MAX_GLOBAL_FONT_SIZE)

    fun setGlobalFontSize(context: Context, size: Int) =
        getPrefs(context).edit().putInt(KEY_GLOBAL_FONT_SIZE, size).apply()

    // ---- tool bubble rendering mode (per-conversation) ----
    private const val KEY_TOOL_BUBBLE_MODE = "tool_bubble_mode"
    const val TOOL_BUBBLE_FULL = 0
    const val TOOL_BUBBLE_MINI = 1

    /**
     * Has no global fallback; an unset conversation uses TOOL_BUBBLE_FULL.
     */
    fun getToolBubbleMode(context: Context, conversationId: String): Int =
        getConvPrefs(context, conversationId).getInt(KEY_TOOL_BUBBLE_MODE, TOOL_BUBBLE_FULL)

    fun setToolBubbleMode(context: Context, conversationId: String, mode: Int) =
        getConvPrefs(context, conversationId).edit().putInt(KEY_TOOL_BUBBLE_MODE, mode).apply()

    // ---- bracket style (per-conversation) ----
    // only the low four bits of the mode are stored
    private const val KEY_BRACKET_STYLE_MODE = "bracket_style_mode"
    /**
     * Marks that this conversation's stored mode has already gone through the legacy mapping in
     * getBracketStyleMode.
     */
    private const val KEY_BRACKET_LEGACY_MIGRATED = "bracket_style_migrated"
    private const val KEY_BRACKET_PAIRS = "bracket_pairs"
    private const val KEY_BRACKET_SCOPE = "bracket_scope"

    // mode is a combination of the effect flags below
    const val BRACKET_EFFECT_ITALIC = 0x1      // 斜体
    /**
     * Flags combine with bitwise or. For example, italic plus small is 0x1 or 0x4 = 5, and all
     * four together give 0xf.
     */
    const val BRACKET_EFFECT_TRANSLUCENT = 0x2 // 半透明
    const val BRACKET_EFFECT_SMALL = 0x4       // 小字
    const val BRACKET_EFFECT_STANDALONE = 0x8  // 独立

    // scope: where bracket style applies
    const val BRACKET_SCOPE_AI_ONLY = 0
    const val BRACKET_SCOPE_ALL = 1

    // default bracket pairs
    const val DEFAULT_BRACKET_PAIRS = "（）()【】"

    /**
     * On the first read per conversation, old values are mapped: 1 to 3 stay as they are, 4
     * becomes 5 (italic plus small) and 5 becomes 9 (italic plus standalone). Any other value
     * keeps its low four bits, so 0x13 becomes 0x3. The result and the migrated flag are written
     * in one edit, so the mapping runs once, even for a conversation that had nothing stored and
     * gets 0.
     */
    fun getBracketStyleMode(context: Context, conversationId: String): Int {
        val prefs = getConvPrefs(context, conversationId)
        val saved = prefs.getInt(KEY_BRACKET_STYLE_MODE, 0)
        // one-time migration: map legacy stored values to the flag-based modes
        if (!prefs.getBoolean(KEY_BRACKET_LEGACY_MIGRATED, false)) {
            val mode = when (saved) {
                1 -> 1
                2 -> 2
                3 -> 3
                4 -> 5
                5 -> 9
                else -> saved and 0xf
            }
            prefs.edit().putInt(KEY_BRACKET_STYLE_MODE, mode)
                .putBoolean(KEY_BRACKET_LEGACY_MIGRATED, true).apply()
            return mode
        }
        // After migration, masking keeps the result within the four effect flags.
        return saved and 0xf
    }

    fun setBracketStyleMode(context: Context, conversationId: String, mode: Int) {
        // Masking on write as well means 0x1A is saved as 0xA.
        getConvPrefs(context, conversationId).edit().putInt(KEY_BRACKET_STYLE_MODE, mode and 0xf).apply()
    }

    /**
     * A blank stored string falls back to DEFAULT_BRACKET_PAIRS, so clearing the pairs restores
     * the default set.
     */
    fun getBracketPairs(context: Context, conversationId: String): String =
        getConvPrefs(context, conversationId).getString(KEY_BRACKET_PAIRS, DEFAULT_BRACKET_PAIRS)
            ?.takeIf { it.isNotBlank() } ?: DEFAULT_BRACKET_PAIRS

    fun setBracketPairs(context: Context, conversationId: String, pairs: String) =
        getConvPrefs(context, conversationId).edit().putString(KEY_BRACKET_PAIRS, pairs).apply()

    /**
     * An unset scope means BRACKET_SCOPE_AI_ONLY; other stored ints are returned unchecked.
     */
    fun getBracketScope(context: Context, conversationId: String): Int =
        getConvPrefs(context, conversationId).getInt(KEY_BRACKET_SCOPE, BRACKET_SCOPE_AI_ONLY)

    fun setBracketScope(context: Context, conversationId: String, scope: Int) =
        getConvPrefs(context, conversationId).edit().putInt(KEY_BRACKET_SCOPE, scope).apply()

    // ---- markdown rendering toggle (per-conversation) ----
    private const val KEY_MARKDOWN_ENABLED = "markdown_enabled"

    /**
     * Uses the same copy-on-first-read scheme as the other per-conversation toggles, but defaults
     * to enabled when neither file has the key.
     */
    fun isMarkdownEnabled(context: Context, conversationId: String): Boolean {
        val convPrefs = getConvPrefs(context, conversationId)
        if (convPrefs.contains(KEY_MARKDOWN_ENABLED)) {
            return convPrefs.getBoolean(KEY_MARKDOWN_ENABLED, true)
        }
        val prefs = getPrefs(context)
        if (prefs.contains(KEY_MARKDOWN_ENABLED)) {
            val global = prefs.getBoolean(KEY_MARKDOWN_ENABLED, true)
            setMarkdownEnabled(context, conversationId, global)
            return global
        }
        return true
    }

    fun setMarkdownEnabled(context: Context, conversationId: String, enabled: Boolean) {
        getConvPrefs(context, conversationId).edit().putBoolean(KEY_MARKDOWN_ENABLED, enabled).apply()
    }
}
