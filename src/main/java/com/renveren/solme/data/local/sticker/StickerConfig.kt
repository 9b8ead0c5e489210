/*
 * Stores sticker settings in SharedPreferences. Per-conversation values live in a prefs file named
 * by the prefix plus the conversation id, while pack and sticker usage orders live in two global
 * files. Integer settings are clamped to their MIN..MAX range both on write and on read, so an
 * out-of-range stored value still comes back in range. Sets and lists are kept as Gson JSON
 * strings, and a missing key, a null parse or any parse exception yields an empty collection. The
 * move-to-front methods read the current order, reorder it and write it back, and getOrderedPacks
 * sorts the packs from StickerStore.getAllPacks by that order.
 */
package com.renveren.solme.data.local.sticker

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object StickerConfig {
    /**
     * Joined with the conversation id, so id "abc" uses the prefs file "sticker_settings_abc" and
     * each conversation's settings stay separate.
     */
    private const val PREF_PREFIX = "sticker_settings_"

    private const val KEY_ENABLED_PACKS = "enabled_packs"
    private const val KEY_MAX_PER_REPLY = "max_per_reply"
    private const val KEY_COOLDOWN_MESSAGES = "cooldown_messages"
    private const val KEY_VISION_STICKER_ENABLED = "vision_sticker_enabled"
    private const val KEY_VISION_STICKER_RANGE = "vision_sticker_range"

    /**
     * Stickers per reply default to 1 and are kept within 1..3.
     */
    const val MAX_PER_REPLY_DEFAULT = 1
    const val MAX_PER_REPLY_MIN = 1
    const val MAX_PER_REPLY_MAX = 3

    /**
     * Cooldown in messages defaults to 3 and is kept within 0..20.
     */
    const val COOLDOWN_DEFAULT = 3
    const val COOLDOWN_MIN = 0
    const val COOLDOWN_MAX = 20

    /**
     * Vision range defaults to 0 and is kept within 0..10.
     */
    const val VISION_RANGE_DEFAULT = 0
    const val VISION_RANGE_MIN = 0
    const val VISION_RANGE_MAX = 10

    /**
     * One Gson instance serves every JSON read and write in this object.
     */
    private val gson = Gson()

    private fun getPrefs(context: Context, conversationId: String): SharedPreferences =
        context.getSharedPreferences("${PREF_PREFIX}$conversationId", Context.MODE_PRIVATE)

    // ─── 表情包开关 ───

    fun getEnabledPacks(context: Context, conversationId: String): Set<String> {
        // A null result means the key was never written, and it maps to an empty set rather than
        // null.
        val json = getPrefs(context, conversationId).getString(KEY_ENABLED_PACKS, null)
        return if (json == null) {
            emptySet()
        } else {
            try {
                // The anonymous TypeToken subclass keeps the Set<String> generic type so Gson can
                // build that type.
                val type = object : TypeToken<Set<String>>() {}.type
                // fromJson can return null, so that case also falls back to an empty set.
                gson.fromJson(json, type) ?: emptySet()
            } catch (_: Exception) {
                emptySet()
            }
        }
    }

    /**
     * Replaces the whole stored set. apply() updates the in-memory prefs at once and writes to
     * disk in the background, so a following get sees the new set.
     */
    fun setEnabledPacks(context: Context, conversationId: String, packIds: Set<String>) {
        getPrefs(context, conversationId).edit()
            .putString(KEY_ENABLED_PACKS, gson.toJson(packIds))
            .apply()
    }

    // ─── 最大发送数 ───

    fun getMaxPerReply(context: Context, conversationId: String): Int {
        // A stored 5 would be returned as 3, and a stored 0 as 1.
        val raw = getPrefs(context, conversationId).getInt(KEY_MAX_PER_REPLY, MAX_PER_REPLY_DEFAULT)
        return raw.coerceIn(MAX_PER_REPLY_MIN, MAX_PER_REPLY_MAX)
    }

    fun setMaxPerReply(context: Context, conversationId: String, value: Int) {
        // Clamped before storing, so setMaxPerReply(0) stores 1.
        getPrefs(context, conversationId).edit()
            .putInt(KEY_MAX_PER_REPLY, value.coerceIn(MAX_PER_REPLY_MIN, MAX_PER_REPLY_MAX))
            .apply()
    }

    // ─── 冷却间隔 ───

    fun getCooldownMessages(context: Context, conversationId: String): Int {
        // A stored -2 would be returned as 0.
        val raw = getPrefs(context, conversationId).getInt(KEY_COOLDOWN_MESSAGES, COOLDOWN_DEFAULT)
        return raw.coerceIn(COOLDOWN_MIN, COOLDOWN_MAX)
    }

    fun setCooldownMessages(context: Context, conversationId: String, value: Int) {
        getPrefs(context, conversationId).edit()
            .putInt(KEY_COOLDOWN_MESSAGES, value.coerceIn(COOLDOWN_MIN, COOLDOWN_MAX))
            .apply()
    }

    // ─── 识图表情包开关 ───

    fun isVisionStickerEnabled(context: Context, conversationId: String): Boolean =
        getPrefs(context, conversationId).getBoolean(KEY_VISION_STICKER_ENABLED, false)

    fun setVisionStickerEnabled(context: Context, conversationId: String, value: Boolean) {
        getPrefs(context, conversationId).edit()
            .putBoolean(KEY_VISION_STICKER_ENABLED, value)
            .apply()
    }

    // ─── 识图表情包范围 ───

    fun getVisionStickerRange(context: Context, conversationId: String): Int {
        // A stored 12 would be returned as 10.
        val raw = getPrefs(context, conversationId).getInt(KEY_VISION_STICKER_RANGE, VISION_RANGE_DEFAULT)
        return raw.coerceIn(VISION_RANGE_MIN, VISION_RANGE_MAX)
    }

    fun setVisionStickerRange(context: Context, conversationId: String, value: Int) {
        getPrefs(context, conversationId).edit()
            .putInt(KEY_VISION_STICKER_RANGE, value.coerceIn(VISION_RANGE_MIN, VISION_RANGE_MAX))
            .apply()
    }

    // ─── 包使用排序（全局）───

    private const val PACK_ORDER_PREF = "sticker_pack_order"
    /**
     * These prefs files carry no conversation id, so usage order is shared by all conversations.
     */
    private const val KEY_PACK_ORDER = "pack_order"
    private const val STICKER_ORDER_PREF = "sticker_sticker_order"
    private const val KEY_STICKER_ORDER = "sticker_order"

    /** 获取包使用排序（全局），返回已使用包 ID 列表（最近使用在前） */
    fun getPackOrder(context: Context): List<String> {
        val json = context.getSharedPreferences(PACK_ORDER_PREF, Context.MODE_PRIVATE)
            .getString(KEY_PACK_ORDER, null)
        // Same rule as the enabled packs: a missing key or a parse failure gives an empty list.
        if (json == null) return emptyList()
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** 记录使用的包，将其移到排序头部 */
    fun movePackToFront(context: Context, packId: String) {
        // For order [b, a, c], using a removes its first occurrence and inserts it at index 0,
        // giving [a, b, c]. An id not yet listed is just prepended.
        val current = getPackOrder(context).toMutableList()
        current.remove(packId)
        current.add(0, packId)
        context.getSharedPreferences(PACK_ORDER_PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY_PACK_ORDER, gson.toJson(current)).apply()
    }

    /** 按使用排序返回所有包（未使用的按原顺序追加在末尾） */
    fun getOrderedPacks(context: Context): List<StickerPackEntity> {
        val allPacks = StickerStore.getAllPacks(context)
        val order = getPackOrder(context)
        // With no recorded usage, packs keep their getAllPacks order.
        if (order.isEmpty()) return allPacks
        // Maps each id to its position in the order, e.g. [x, y] gives x→0 and y→1.
        val orderMap = order.withIndex().associate { (index, id) -> id to index }
        // Packs not in the map sort as Int.MAX_VALUE and sortedBy is stable, so for packs [p, x,
        // q, y] the result is [x, y, p, q]. Ids in the order that match no pack are ignored.
        return allPacks.sortedBy { orderMap[it.id] ?: Int.MAX_VALUE }
    }

    // ─── 表情使用排序（全局）───

    /** 获取表情使用排序（全局），返回已使用表情 ID 列表（最近使用在前） */
    fun getStickerOrder(context: Context): List<String> {
        val json = context.getSharedPreferences(STICKER_ORDER_PREF, Context.MODE_PRIVATE)
            .getString(KEY_STICKER_ORDER, null)
        // A missing key or unparsable JSON gives an empty list.
        if (json == null) return emptyList()
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** 记录使用的表情，将其移到排序头部 */
    fun moveStickerToFront(context: Context, stickerId: String) {
        // Works the same as movePackToFront: [s2, s1] with s1 becomes [s1, s2].
        val current = getStickerOrder(context).toMutableList()
        current.remove(stickerId)
        current.add(0, stickerId)
        context.getSharedPreferences(STICKER_ORDER_PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY_STICKER_ORDER, gson.toJson(current)).apply()
    }
}
