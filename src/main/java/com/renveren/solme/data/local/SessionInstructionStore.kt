/*
 * Keeps an optional extra instruction for each conversation in its own SharedPreferences file,
 * named by the prefix plus the conversation id. The text, the enabled flag and the placement are
 * stored as separate keys. Placement is normalised to one of the two position constants on both
 * read and write. The build functions wrap the text in the matching prompt format: a section
 * appended after system text, or a short reminder.
 */
package com.renveren.solme.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * 会话级附加指令存储：每个 conversationId 独立的 SharedPreferences 文件，
 * 保存 instruction / enabled / position 三个字段。
 */
object SessionInstructionStore {
    /**
     * Only these two values are ever stored or returned; any other integer is treated as
     * POSITION_SYSTEM_TAIL.
     */
    const val POSITION_SYSTEM_TAIL = 0
    const val POSITION_TAIL_REMINDER = 1

    private const val PREF_PREFIX = "session_instruction_"
    private const val KEY_INSTRUCTION = "instruction"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_POSITION = "position"

    private fun getPrefs(context: Context, conversationId: String): SharedPreferences =
        context.getSharedPreferences(PREF_PREFIX + conversationId, Context.MODE_PRIVATE)

    fun getInstruction(context: Context, conversationId: String): String {
        return getPrefs(context, conversationId).getString(KEY_INSTRUCTION, "") ?: ""
    }

    fun setInstruction(context: Context, conversationId: String, text: String) {
        getPrefs(context, conversationId).edit().putString(KEY_INSTRUCTION, text).apply()
    }

    fun isEnabled(context: Context, conversationId: String): Boolean {
        // Defaults to false, so a conversation with nothing saved has no instruction in effect
        // even if text exists.
        return getPrefs(context, conversationId).getBoolean(KEY_ENABLED, false)
    }

    fun setEnabled(context: Context, conversationId: String, enabled: Boolean) {
        getPrefs(context, conversationId).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun getPosition(context: Context, conversationId: String): Int {
        return getPrefs(context, conversationId).getInt(KEY_POSITION, POSITION_SYSTEM_TAIL).let {
            // Example: a stored 5 reads back as 0, and a stored 1 reads back as 1.
            if (it == POSITION_TAIL_REMINDER) POSITION_TAIL_REMINDER else POSITION_SYSTEM_TAIL
        }
    }

    fun setPosition(context: Context, conversationId: String, position: Int) {
        // The same mapping is applied before writing, so a caller passing 7 stores 0.
        getPrefs(context, conversationId).edit().putInt(
            KEY_POSITION,
            if (position == POSITION_TAIL_REMINDER) POSITION_TAIL_REMINDER else POSITION_SYSTEM_TAIL,
        ).apply()
    }

    /** system 尾段插入格式 */
    fun buildSystemTailSection(text: String): String {
        // The leading blank line keeps the heading separate when this is appended to existing
        // system text.
        return "\n\n## 会话级附加指令\n以下配置对本会话生效，优先级高于上述一般性设定，须严格执行：\n$text"
    }

    /** tail_reminder 格式 */
    fun buildTailReminder(text: String): String {
        // Has no leading newlines, unlike the system-tail section, so it reads as a standalone
        // message.
        return "本会话已附加以下要求，请在回复时一并满足：\n$text"
    }
}
