/*
 * Keeps a registry of prompt templates, each tied to a string resource for its current default, to
 * older default texts, and to the store where a user's own version is saved. Lookups go through an
 * id map that fails fast on unknown ids. resolveCustom and resolveEffective decide whether a
 * stored text is a real customization or just an old or current default. At startup,
 * runForceMigrationIfNeeded compares the installed versionCode with each entry's threshold. It
 * clears stored texts through clearStored and records a per-template marker so each threshold
 * fires once.
 */
package com.renveren.solme.data.prompt

import android.content.Context
import com.renveren.solme.R
import com.renveren.solme.util.SolmeLog

/**
 * 默认提示词模板注册表 + 模板版本追踪 + 启动期强制迁移
 *
 * 职责：
 * 1. 集中注册 Solme 所有默认提示词模板（源：string 资源）
 * 2. 提供版本号与历史快照，用于判断存量值是否只是旧默认值
 * 3. 启动期的 FORCE 迁移：按 versionCode 阈值清除存量自定义
 *
 * 使用约定：
 * - 每个模板都是一个 TemplateEntry（id、默认值、历史快照列表、强制迁移版本阈值）
 * - 修改默认值时，把旧文本追加到该模板 historicalSnapshots 末尾
 * - 强制迁移会在版本达到阈值后一次性清除该模板的存量自定义
 */
object DefaultTemplates {

    /**
     * Used only as the log tag for the migration messages.
     */
    private const val TAG = "DefaultTemplates"
    /**
     * Separate preferences file that holds only the migration markers, one Long per template id.
     */
    private const val MARKER_PREFS = "prompt_template_registry"
    /**
     * A marker key is this prefix plus the template id, e.g. "force_done_circle_3", and its value
     * is the versionCode at which the clear ran.
     */
    private const val MARKER_KEY_PREFIX = "force_done_"

    /** 模板 ID 常量——避免字符串散落 */
    const val ID_CIRCLE_1 = "circle_1"
    /**
     * Each id constant must match the id of exactly one ALL entry, otherwise entry() throws when
     * asked for it.
     */
    const val ID_CIRCLE_2 = "circle_2"
    const val ID_CIRCLE_3 = "circle_3"
    const val ID_CIRCLE_4 = "circle_4"
    const val ID_CIRCLE_5 = "circle_5"
    /**
     * Non-circle ids are not parsed; storage and prefKey on the entry decide where their stored
     * value lives.
     */
    const val ID_SUMMARIZE_SYSTEM = "summarize_system"
    const val ID_DREAM_SYSTEM = "dream_system"
    const val ID_DIARY_SYSTEM = "diary_system"
    const val ID_MEMORY_SECTION = "memory_section"
    const val ID_SEGMENT_RULES = "segment_rules"
    const val ID_SCHEDULER_GUIDE = "scheduler_guide"
    const val ID_PROACTIVE_PROMPT = "proactive_prompt"
    const val ID_PROACTIVE_UNREPLIED = "proactive_unreplied"
    const val ID_PROACTIVE_USAGE = "proactive_usage"

    /**
     * 模板条目——一个提示词模板的元数据
     *
     * @param id              模板唯一 ID
     * @param version         模板版本号（纯信息字段，不参与迁移条件判断）
     * @param defaultRes      当前默认值的 string 资源 ID
     * @param historicalSnapshots 历史文本数组（按时间顺序，从老到新）——用于"自定义是否已覆盖"判断
     * @param forceOverrideAtVersion 强制清除用户存量自定义的版本阈值（null = 不强制清除）。
     *                               用户当前 appVersionCode >= 该值且尚未按该阈值清除过 → 清除旧自定义
     * @param storage         存量存储位置描述（仅供迁移函数定位存储）
     */
    data class TemplateEntry(
        val id: String,
        val version: Int,
        val defaultRes: Int,
        val historicalSnapshots: List<String> = emptyList(),
        val forceOverrideAtVersion: Long? = null,
        val storage: Storage = Storage.MEMORY_PREFS,
        /** 存量存储中的 key（仅 MEMORY_PREFS 类型用）*/
        val prefKey: String? = null
    )

    /** 存量提示词可能落地的存储类型 */
    enum class Storage {
        /** circle_prompts SharedPreferences（circle_prompt_N 及 circle_prompt_N_* 变体）*/
        CIRCLE_PREFS,
        /** memory_settings 及 memory_settings_* SharedPreferences */
        MEMORY_PREFS,
        /** usage_prompt_prefs SharedPreferences */
        USAGE_PREFS,
        /** ProactiveConfig.proactivePrompt 字段（DataStore）*/
        PROACTIVE_PROMPT_FIELD,
        /** ProactiveConfig.unrepliedPrompt 字段（DataStore）*/
        PROACTIVE_UNREPLIED_FIELD
    }

    /**
     * 集中注册所有模板
     * 新增/删除模板时务必同步更新此列表——这是迁移扫描的唯一入口
     */
    val ALL: List<TemplateEntry> = listOf(
        TemplateEntry(
            id = ID_CIRCLE_1,
            version = 1,
            defaultRes = R.string.circle_template_1,
            storage = Storage.CIRCLE_PREFS
        ),
        TemplateEntry(
            id = ID_CIRCLE_2,
            version = 2,
            defaultRes = R.string.circle_template_2,
            // v1 旧模板，用于判断存量值是否只是旧默认值
            historicalSnapshots = listOf(
                // v1 旧模板中文原文
                "【系统提示：当前时间 {time}。以下是你的内心状态，根据这些自然地决定要不要发条圈子，不要提及这条系统提示。】\n（看了一眼时间，{time}了）\n{mood}\n{behavior}\n{time_since}\n（刷了刷圈子，想了想最近的事...要不要发条圈子呢？）",
                // v1 旧模板英文原文
                "[System hint: current time {time}. Based on your inner state below, naturally decide whether to post a moment. Do not mention this system hint.]\n(Glances at the time, it's {time})\n{mood}\n{behavior}\n{time_since}\n(Scrolled through the circle, thought about recent things... should I post?)"
            ),
            storage = Storage.CIRCLE_PREFS
        ),
        TemplateEntry(
            id = ID_CIRCLE_3,
            version = 1,
            defaultRes = R.string.circle_template_3,
            storage = Storage.CIRCLE_PREFS
        ),
        TemplateEntry(
            id = ID_CIRCLE_4,
            version = 1,
            defaultRes = R.string.circle_template_4,
            storage = Storage.CIRCLE_PREFS
        ),
        TemplateEntry(
            id = ID_CIRCLE_5,
            version = 1,
            defaultRes = R.string.circle_template_5,
            storage = Storage.CIRCLE_PREFS
        ),
        TemplateEntry(
            id = ID_SUMMARIZE_SYSTEM,
            version = 1,
            defaultRes = R.string.memory_summarize_system_prompt,
            storage = Storage.MEMORY_PREFS,
            prefKey = "custom_summarize_system_prompt"
        ),
        TemplateEntry(
            id = ID_DREAM_SYSTEM,
            version = 1,
            defaultRes = R.string.memory_dream_system_prompt,
            storage = Storage.MEMORY_PREFS,
            prefKey = "custom_dream_system_prompt"
        ),
        TemplateEntry(
            id = ID_DIARY_SYSTEM,
            version = 1,
            defaultRes = R.string.memory_diary_system_prompt,
            storage = Storage.MEMORY_PREFS,
            prefKey = "custom_diary_system_prompt"
        ),
        TemplateEntry(
            id = ID_MEMORY_SECTION,
            version = 1,
            defaultRes = R.string.memory_section_template,
            storage = Storage.MEMORY_PREFS,
            prefKey = "custom_memory_section_template"
        ),
        TemplateEntry(
            id = ID_SEGMENT_RULES,
            version = 2,
            defaultRes = R.string.memory_segment_rules_template,
            historicalSnapshots = listOf(
                "## 消息分段规则\n\n你的回复可以使用换行符分段发送，每一段会作为独立消息发送，段间有短暂延迟。\n\n**必须分段的情况**：\n- 话题转换时必须分段（添加换行符）\n\n**不应该分段的情况**：\n- 同一话题的连续描述不要分段\n- 一个完整的长描述不要分段\n\n**示例**：\n\"早上好啊~\n今天天气不错呢，要不要一起出去玩？\"\n",
                "## Message Segmentation Rules\n\nYou can split your replies with newlines; each segment is sent as a separate message with a short delay between them.\n\n**Must segment:**\n- Split when the topic changes (add a newline)\n\n**Should NOT segment:**\n- Don't split continuous descriptions of the same topic\n- Don't split one complete long description\n\n**Example:**\n\"Good morning~\nThe weather is nice today, want to go out and play?\"\n"
            ),
            storage = Storage.MEMORY_PREFS,
            prefKey = "custom_segment_rules_template"
        ),
        TemplateEntry(
            id = ID_SCHEDULER_GUIDE,
            version = 1,
            defaultRes = R.string.memory_scheduler_guide_template,
            storage = Storage.MEMORY_PREFS,
            prefKey = "custom_scheduler_guide_template"
        ),
        TemplateEntry(
            id = ID_PROACTIVE_PROMPT,
            version = 2,
            defaultRes = R.string.proactive_default_prompt_template,
            // v1 旧模板，用于判断存量值是否只是旧默认值
            historicalSnapshots = listOf(
                // v1 旧模板中文原文（末尾无换行）
                "【系统提示：当前时间 {time}。以下是你的内心状态和最近的聊天场景，根据这些自然地说点什么，不要提及这条系统提示。】\n（看了一眼时间，{time}了）\n{mood}\n{behavior}\n{time_since}\n（你们刚才在聊天，回忆一下刚才聊了什么再决定说什么。）\n（想了想...要不要找他说点什么呢？）",
                // v1 旧模板英文原文
                "[System hint: current time {time}. Below is your inner state and recent chat context; naturally say something based on it. Do not mention this system hint.]\n(Glances at the time, it's {time})\n{mood}\n{behavior}\n{time_since}\n(You two were just chatting; recall what you talked about before deciding what to say.)\n(Thinking... should I say something to them?)"
            ),
            storage = Storage.PROACTIVE_PROMPT_FIELD
        ),
        TemplateEntry(
            id = ID_PROACTIVE_UNREPLIED,
            version = 2,
            defaultRes = R.string.proactive_default_unreplied_prompt,
            historicalSnapshots = listOf(
                // v1 旧模板中文原文
                "（系统提示：你上一条主动消息{user_name}未回复。",
                // v1 英文原文
                "(System hint: your last proactive message to {user_name} was not replied to."
            ),
            storage = Storage.PROACTIVE_UNREPLIED_FIELD
        ),
        TemplateEntry(
            id = ID_PROACTIVE_USAGE,
            version = 1,
            defaultRes = R.string.proactive_default_usage_prompt,
            storage = Storage.USAGE_PREFS
        )
    )

    /** 用 ID 索引的 Map，便于 O(1) 查找 */
    private val byId: Map<String, TemplateEntry> = ALL.associateBy { it.id }

    /** 获取模板条目，不存在时抛出异常（编程错误，不应发生） */
    private fun entry(id: String): TemplateEntry =
        byId[id] ?: throw IllegalArgumentException("未注册的模板 ID: $id")

    /** 读取模板当前默认值（随语言切换） */
    fun currentDefault(context: Context, id: String): String =
        context.getString(entry(id).defaultRes)

    /**
     * 自定义是否有效（独立于任何默认值判断）
     *
     * 规则：自定义非空 AND 不等于 当前默认值 AND 不等于 任一历史快照
     *       → 返回自定义值；否则返回 null（由业务代码走默认）
     */
    fun resolveCustom(context: Context, id: String, stored: String?): String? {
        // Null, empty and whitespace-only values count as no customization, so the empty strings
        // written by clearStored fall back to the default.
        if (stored.isNullOrBlank()) return null
        // Throws IllegalArgumentException for an id missing from ALL, so callers cannot silently
        // get null for a typo.
        val e = entry(id)
        // Trimming is used only for comparison; a real customization is returned untouched,
        // leading and trailing whitespace included.
        val trimmed = stored.trim()
        // 等于当前默认 → 视为未自定义
        if (trimmed == context.getString(e.defaultRes).trim()) return null
        // 等于历史快照 → 视为上次默认（用户什么都没改）
        if (e.historicalSnapshots.any { snap -> trimmed == snap.trim() }) return null
        // 真正独立于任何默认值的自定义文本
        return stored
    }

    /**
     * 业务代码拿"最终使用的值"——自定义有效则返回自定义，否则返回当前默认
     */
    fun resolveEffective(context: Context, id: String, stored: String?): String {
        // If the stored text is "  <current default>\n", resolveCustom returns null after
        // trimming, so the freshly localized default from the string resource is used instead.
        return resolveCustom(context, id, stored) ?: currentDefault(context, id)
    }

    // ════════════════════════════════════════════════════════════
    // 启动期 FORCE 迁移
    // ════════════════════════════════════════════════════════════

    /**
     * 启动期 FORCE 迁移：清除达到阈值版本的模板的存量自定义
     *
     * 触发条件（每个模板独立）：
     * 1. 模板在 ALL 注册表中
     * 2. 该模板 forceOverrideAtVersion != null
     * 3. 用户当前 appVersionCode >= forceOverrideAtVersion （用户已升级到修复版本）
     * 4. marker 表示该模板还没强制过清除该阈值
     *
     * 一旦触发：
     * - 清空该模板在原存储中的存量值
     * - 写 marker 记录，记录当前 versionCode
     */
    fun runForceMigrationIfNeeded(context: Context) {
        // One try wraps the whole loop, so an exception stops processing of later entries, while
        // entries already cleared keep their markers.
        try {
            // Returns 0 when the package info cannot be read.
            val currentVersionCode = currentVersionCode(context)
            // A versionCode of 0 or less means the lookup failed, and no migration runs, so
            // nothing is cleared on a guess.
            if (currentVersionCode <= 0) return
            // Opened once and reused for every entry's marker read and write.
            val markerPrefs = context.getSharedPreferences(MARKER_PREFS, Context.MODE_PRIVATE)

            // Entries are checked independently in registry order, and one entry's marker never
            // affects another's.
            ALL.forEach { e ->
                val threshold = e.forceOverrideAtVersion ?: return@forEach
                // 用户当前版本未达阈值 → 该模板未触发强制清除条件
                if (currentVersionCode < threshold) return@forEach
                // 0 means this template has never been force-cleared.
                val doneVC = markerPrefs.getLong(MARKER_KEY_PREFIX + e.id, 0L)
                // Example: with threshold 50 and version 52, marker 0 triggers a clear and stores
                // 52. The next launch reads 52 >= 50 and skips. A threshold later raised to 60
                // fires again once version 60 is installed, because 52 < 60.
                if (doneVC >= threshold) return@forEach

                // Clearing comes before the marker write. If clearStored throws, no marker is
                // saved and the clear is retried on the next launch.
                clearStored(context, e)
                // apply() writes asynchronously, so the marker may reach disk after this function
                // returns.
                markerPrefs.edit().putLong(MARKER_KEY_PREFIX + e.id, currentVersionCode).apply()
                // Logged only for entries that were actually cleared, with both the threshold and
                // the current versionCode.
                SolmeLog.i(TAG, "FORCE 已清除模板 ${e.id} 存量自定义（触发版本 $threshold，当前 $currentVersionCode）")
            }
        } catch (e: Throwable) {
            // 迁移异常只记录日志，不向外抛出
            SolmeLog.e(TAG, "FORCE 迁移异常: ${e.message}")
        }
    }

    /** 清除模板在存量存储中的值 */
    private fun clearStored(context: Context, e: TemplateEntry) {
        // The when covers every Storage value. A new enum constant needs its own branch here, or
        // its stored values are never cleared.
        when (e.storage) {
            // Example: "circle_3" gives promptId "3". Keys "circle_prompt_3" and
            // "circle_prompt_3_x" are removed, but "circle_prompt_30" is kept, because a variant
            // must follow an underscore.
            Storage.CIRCLE_PREFS -> {
                // id = circle_N → promptId = N
                val promptId = e.id.removePrefix("circle_")
                // The keys are taken from a snapshot of prefs.all, so only keys present at this
                // moment are removed.
                val prefs = context.getSharedPreferences("circle_prompts", Context.MODE_PRIVATE)
                // 清空所有 circle_prompt_N 与 circle_prompt_N_* 变体
                val keysToRemove = prefs.all.keys.filter { key ->
                    key == "circle_prompt_$promptId" || key.startsWith("circle_prompt_${promptId}_")
                }
                // No editor is opened or applied when nothing matches.
                if (keysToRemove.isNotEmpty()) {
                    // All matching keys are removed in a single editor and one apply.
                    val editor = prefs.edit()
                    keysToRemove.forEach { k -> editor.remove(k) }
                    editor.apply()
                }
            }
            // The base "memory_settings" file is cleared explicitly, because the file scan below
            // only matches names that carry an underscore suffix.
            Storage.MEMORY_PREFS -> {
                // A MEMORY_PREFS entry without a prefKey has nothing to remove, so the branch
                // returns early.
                val key = e.prefKey ?: return
                // 通用 memory_settings + 所有 memory_settings_* 文件都要清
                context.getSharedPreferences("memory_settings", Context.MODE_PRIVATE)
                    .edit().remove(key).apply()
                // 扫描 shared_prefs 目录下 memory_settings_*.xml 所有变体
                val sharedPrefsDir = java.io.File(context.filesDir.parentFile, "shared_prefs")
                // The directory is derived as the parent of filesDir plus "shared_prefs".
                // listFiles() yields null when it does not exist, and then no variant is touched.
                sharedPrefsDir.listFiles()
                    ?.filter { it.name.startsWith("memory_settings_") && it.name.endsWith(".xml") }
                    ?.forEach { f ->
                        val name = f.name.removeSuffix(".xml")
                        // Example: "memory_settings_abc.xml" is reopened by the name
                        // "memory_settings_abc", and only this template's key is removed from it.
                        context.getSharedPreferences(name, Context.MODE_PRIVATE)
                            .edit().remove(key).apply()
                    }
            }
            // Only the single fixed key is removed, whatever the entry's prefKey holds.
            Storage.USAGE_PREFS -> {
                // Every USAGE_PREFS entry clears this same key.
                context.getSharedPreferences("usage_prompt_prefs", Context.MODE_PRIVATE)
                    .edit().remove("usage_prompt_template").apply()
            }
            // The custom prompt is emptied rather than removed. resolveCustom then treats the
            // blank string as no customization.
            Storage.PROACTIVE_PROMPT_FIELD -> {
                // Every proactive config is rewritten, including configs whose field is already
                // empty.
                val repo = com.renveren.solme.data.local.DataStore.getAllProactiveConfigs(context)
                repo.forEach { c ->
                    com.renveren.solme.data.local.DataStore.saveProactiveConfig(
                        context, c.copy(promptTemplate = "")
                    )
                }
            }
            // Mirrors the branch above for the unreplied-message field, and keeps all other config
            // fields through copy().
            Storage.PROACTIVE_UNREPLIED_FIELD -> {
                // A fresh list is fetched here and is independent of any earlier branch's result.
                val repo = com.renveren.solme.data.local.DataStore.getAllProactiveConfigs(context)
                repo.forEach { c ->
                    com.renveren.solme.data.local.DataStore.saveProactiveConfig(
                        context, c.copy(unrepliedPrompt = "")
                    )
                }
            }
        }
    }

    /** 当前 App 的 versionCode——用于记录 marker */
    private fun currentVersionCode(context: Context): Long {
        // Any failure collapses to 0, which runForceMigrationIfNeeded reads as "skip migration".
        return try {
            // Flags 0 requests basic package info, which is enough for the version fields.
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // From API 28, longVersionCode carries the full 64-bit code.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // Read only on API 28 and above.
                info.longVersionCode
            } else {
                // Older releases only expose the int versionCode, widened here to Long so callers
                // always compare Longs.
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        } catch (e: Exception) { 0L }
    }
}
