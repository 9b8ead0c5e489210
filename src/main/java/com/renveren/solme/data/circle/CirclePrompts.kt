/*
 * Saves and loads five circle prompt templates in private SharedPreferences. A template can be
 * given to one conversation by adding the conversation id to its key. On read, any saved text goes
 * through DefaultTemplates.resolveCustom, and a null result falls back to a bundled string
 * resource. replaceOrRemoveLine fills a placeholder and drops lines that end up blank.
 * buildChatHint fills the fifth template with a user name, but only within thirty minutes of the
 * last interaction.
 */
package com.renveren.solme.data.circle

import android.content.Context
import android.content.SharedPreferences
import com.renveren.solme.R
import com.renveren.solme.data.prompt.DefaultTemplates

/**
 * 朋友圈互动逻辑
 */
object CirclePrompts {

    private const val PREF_NAME = "circle_prompts"
    private const val KEY_PREFIX = "circle_prompt_"

    private val KEY_TEMPLATE_1 = "${KEY_PREFIX}1"
    private val KEY_TEMPLATE_2 = "${KEY_PREFIX}2"
    private val KEY_TEMPLATE_3 = "${KEY_PREFIX}3"
    private val KEY_TEMPLATE_4 = "${KEY_PREFIX}4"
    private val KEY_TEMPLATE_5 = "${KEY_PREFIX}5"

    /**
     * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    private const val CIRCLE_HINT_DECAY_THRESHOLD = 30 * 60 * 1000L

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * An empty id gives the shared key, so "circle_prompt_1" is the global value and
     * "circle_prompt_1_abc" belongs to conversation "abc".
     */
    private fun conversationKey(baseKey: String, conversationId: String): String {
        return if (conversationId.isNotEmpty()) "${baseKey}_$conversationId" else baseKey
    }

    fun getTemplate1(context: Context, conversationId: String = ""): String {
        val key = conversationKey(KEY_TEMPLATE_1, conversationId)
        // Only the one key is read, so a conversation with nothing saved does not inherit the
        // global custom value; it goes straight to resolveCustom with null.
        val userCustom = getPrefs(context).getString(key, null)
        // Whatever resolveCustom returns wins, and only a null from it selects the bundled
        // resource string.
        return DefaultTemplates.resolveCustom(context, "circle_1", userCustom)
            ?: context.getString(R.string.circle_template_1)
    }

    fun getTemplate2(context: Context, conversationId: String = ""): String {
        val key = conversationKey(KEY_TEMPLATE_2, conversationId)
        val userCustom = getPrefs(context).getString(key, null)
        return DefaultTemplates.resolveCustom(context, "circle_2", userCustom)
            ?: context.getString(R.string.circle_template_2)
    }

    fun getTemplate3(context: Context, conversationId: String = ""): String {
        val key = conversationKey(KEY_TEMPLATE_3, conversationId)
        val userCustom = getPrefs(context).getString(key, null)
        return DefaultTemplates.resolveCustom(context, "circle_3", userCustom)
            ?: context.getString(R.string.circle_template_3)
    }

    fun getTemplate4(context: Context, conversationId: String = ""): String {
        val key = conversationKey(KEY_TEMPLATE_4, conversationId)
        val userCustom = getPrefs(context).getString(key, null)
        return DefaultTemplates.resolveCustom(context, "circle_4", userCustom)
            ?: context.getString(R.string.circle_template_4)
    }

    fun getTemplate5(context: Context, conversationId: String = ""): String {
        val key = conversationKey(KEY_TEMPLATE_5, conversationId)
        val userCustom = getPrefs(context).getString(key, null)
        return DefaultTemplates.resolveCustom(context, "circle_5", userCustom)
            ?: context.getString(R.string.circle_template_5)
    }

    fun saveTemplate1(context: Context, template: String, conversationId: String = "") {
        val key = conversationKey(KEY_TEMPLATE_1, conversationId)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following get sees the new value.
        getPrefs(context).edit().putString(key, template).apply()
    }

    fun saveTemplate2(context: Context, template: String, conversationId: String = "") {
        val key = conversationKey(KEY_TEMPLATE_2, conversationId)
        getPrefs(context).edit().putString(key, template).apply()
    }

    fun saveTemplate3(context: Context, template: String, conversationId: String = "") {
        val key = conversationKey(KEY_TEMPLATE_3, conversationId)
        getPrefs(context).edit().putString(key, template).apply()
    }

    fun saveTemplate4(context: Context, template: String, conversationId: String = "") {
        val key = conversationKey(KEY_TEMPLATE_4, conversationId)
        getPrefs(context).edit().putString(key, template).apply()
    }

    fun saveTemplate5(context: Context, template: String, conversationId: String = "") {
        val key = conversationKey(KEY_TEMPLATE_5, conversationId)
        getPrefs(context).edit().putString(key, template).apply()
    }

    /**
     * Only lines containing the placeholder can be dropped: with an empty value, "Mood: {mood}"
     * stays as "Mood: ", a line of just "{mood}" disappears, and blank lines without the
     * placeholder are kept.
     */
    fun replaceOrRemoveLine(template: String, placeholder: String, value: String): String {
        return template.lineSequence()
            .map { line ->
                if (line.contains(placeholder)) {
                    val replaced = line.replace(placeholder, value)
                    // The flag marks the line for removal when the substitution leaves only
                    // whitespace.
                    replaced to replaced.isBlank()
                } else {
                    line to false
                }
            }
            .filter { it.second.not() }
            .map { it.first }
            .joinToString("\n")
    }

    fun shouldInjectChatHint(lastInteractionTimestamp: Long): Boolean {
        // A zero or negative timestamp counts as no recorded interaction, so no hint is added.
        if (lastInteractionTimestamp <= 0) return false
        val now = System.currentTimeMillis()
        // The bound is inclusive, so an interaction exactly 1,800,000 ms ago still qualifies; a
        // future timestamp gives a negative difference and also passes.
        return now - lastInteractionTimestamp <= CIRCLE_HINT_DECAY_THRESHOLD
    }

    fun buildChatHint(context: Context, userName: String, lastInteractionTimestamp: Long): String {
        // A stale or missing interaction yields an empty string, not null.
        if (!shouldInjectChatHint(lastInteractionTimestamp)) return ""
        // No conversation id is passed, so this always uses the global fifth template.
        return getTemplate5(context).replace("{user_name}", userName)
    }
}
