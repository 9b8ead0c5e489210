/*
 * Stores the app's data as JSON strings in one private SharedPreferences file, using Gson for most
 * lists and org.json for reading TA records. This covers TA records, tag groups, the User.md text,
 * API, embedding and web-search configs, conversations, per-conversation messages, proactive and
 * spark configs, and mood states. Most collections live as one JSON list under a fixed key, and
 * every change is a read-modify-write: load the whole list, replace the entry with the same id or
 * append it, then write it back with apply(). Conversations alone have an in-memory cache guarded
 * by a lock, and each conversation write clears it. Deleting a conversation also clears its
 * entries in several other preference files and removes its scheduled tasks.
 */
package com.renveren.solme.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.renveren.solme.R
import com.renveren.solme.agent.tools.SchedulerStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.EmbeddingConfig
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MoodState
import com.renveren.solme.data.model.ProactiveConfig
import com.renveren.solme.data.model.SparkConfig
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.model.TagGroup
import com.renveren.solme.data.model.WebSearchConfig
import com.renveren.solme.data.user.UserProfileManager
import com.renveren.solme.util.SolmeLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * Holds no state besides the Gson instance and the conversation cache; every method takes a
 * Context only to reach the preferences files.
 */
object DataStore {

    private const val PREF_NAME = "solme_data"

    /**
     * Null means not loaded yet; otherwise it is the null-normalized, sorted list that
     * getAllConversations built. It is volatile so a thread that reads it without the lock still
     * sees the latest assignment.
     */
    @Volatile
    private var conversationsCache: List<Conversation>? = null
    /**
     * Guards filling the cache and the read-modify-write of the conversation list, and also of
     * each message list in saveMessage. Kotlin's synchronized is reentrant, so a method that holds
     * it can still call getAllConversations.
     */
    private val conversationsLock = Any()

    /**
     * Dropping the cached list forces the next getAllConversations to parse the stored JSON again.
     */
    fun invalidateConversationsCache() { conversationsCache = null }
    private const val KEY_CONVERSATIONS = "conversations"
    /**
     * Each conversation's messages sit under their own key, this prefix plus the conversation id;
     * deleteConversation builds the same key with a literal "messages_".
     */
    private const val KEY_MESSAGES_PREFIX = "messages_"
    private const val KEY_PROACTIVE_CONFIGS = "proactive_configs"
    private const val KEY_TA_LIST = "ta_list"
    private const val KEY_TA_GROUPS = "ta_groups"
    private const val KEY_GLOBAL_USER_MD = "global_user_md"
    private const val KEY_API_CONFIGS = "api_configs"
    private const val KEY_DEFAULT_CONFIG_ID = "default_config_id"
    private const val KEY_MOOD_STATES = "mood_states"
    /**
     * Single-config key that getEmbeddingConfig still reads and that getEmbeddingConfigs migrates
     * from when the list key is absent.
     */
    private const val KEY_EMBEDDING_CONFIG = "embedding_config"
    private const val KEY_EMBEDDING_CONFIGS = "embedding_configs"
    private const val KEY_SPARK_CONFIGS = "spark_configs"
    /**
     * Used both as the single-config key that migrateLegacyWebSearchConfig consumes and as the
     * prefix of each per-provider key that webSearchKey builds.
     */
    private const val KEY_WEB_SEARCH_CONFIG = "web_search_config"
    private const val KEY_WEB_SEARCH_ACTIVE_PROVIDER = "web_search_active_provider"

    /** User.md 中存放用户名的 section 标题（与 R.string.user_md_default_template 一致） */
    private const val USER_MD_NAME_SECTION = "名字"

    private val gson = Gson()

    /**
     * Each call asks the Context for the same named file, so all methods here share one
     * SharedPreferences instance and its in-memory state.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    // ═══════════════════════════════════════════
    // TA 管理
    // ═══════════════════════════════════════════

    fun getAllTAs(context: Context): List<TA> {
        // Reads with org.json rather than Gson so each missing field gets an explicit default; no
        // stored list at all gives an empty result.
        val tasJson = getPrefs(context).getString(KEY_TA_LIST, null)
        if (tasJson == null) return emptyList()

        val result = mutableListOf<TA>()
        val array: JSONArray
        try {
            // If the stored string is not a JSON array at all, the error is logged and an empty
            // list is returned instead of throwing.
            array = JSONArray(tasJson)
        } catch (e: Exception) {
            SolmeLog.e("DataStore", "getAllTAs parse failed: ${e.javaClass.simpleName}: ${e.message}", e)
            return emptyList()
        }
        for (i in 0 until array.length()) {
            // Each entry is parsed inside its own try, so one malformed element is logged and
            // skipped while the rest still load.
            try {
                val obj = array.getJSONObject(i)
                val id = obj.optString("id")
                // Entries without an id are dropped, since every lookup, update and delete matches
                // on id.
                if (id.isBlank()) continue
                // ifBlank turns a whitespace-only name into an empty string.
                val name = obj.optString("name", "").ifBlank { "" }
                result.add(
                    TA(
                        id = id,
                        name = name,
                        avatarPath = obj.optString("avatarPath", ""),
                        groupId = obj.optString("groupId", "").ifBlank { "default" },
                        workspaceFolder = obj.optString("workspaceFolder", ""),
                        apiConfigId = obj.optString("apiConfigId", ""),
                        createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                        avatarOriginalPath = obj.optString("avatarOriginalPath", ""),
                        hiddenInMessages = obj.optBoolean("hiddenInMessages", false),
                        disabled = obj.optBoolean("disabled", false)
                    )
                )
            } catch (e: Exception) {
                SolmeLog.e("DataStore", "getAllTAs skip bad entry #$i: ${e.message}", e)
            }
        }
        return result
    }

    /**
     * Upserts by id. Writing uses Gson while reading looks up JSON keys by name, so the TA
     * property names have to match the keys getAllTAs reads.
     */
    fun saveTA(context: Context, ta: TA) {
        val tas = getAllTAs(context).toMutableList()
        val index = tas.indexOfFirst { it.id == ta.id }
        if (index >= 0) {
            tas[index] = ta
        } else {
            tas.add(ta)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this already sees the new list.
        getPrefs(context).edit().putString(KEY_TA_LIST, gson.toJson(tas)).apply()
    }

    /**
     * Removes every entry with this id; conversations that still point at the id are left
     * untouched.
     */
    fun deleteTA(context: Context, taId: String) {
        val tas = getAllTAs(context).toMutableList()
        tas.removeAll { it.id == taId }
        getPrefs(context).edit().putString(KEY_TA_LIST, gson.toJson(tas)).apply()
    }

    fun getTAById(context: Context, taId: String): TA? {
        return getAllTAs(context).find { it.id == taId }
    }

    fun getTAsByGroup(context: Context, groupId: String): List<TA> {
        return getAllTAs(context).filter { it.groupId == groupId }
    }

    fun getHiddenTaIds(context: Context): Set<String> {
        return getAllTAs(context).filter { it.hiddenInMessages }.map { it.id }.toSet()
    }

    fun getDisabledTaIds(context: Context): Set<String> {
        return getAllTAs(context).filter { it.disabled }.map { it.id }.toSet()
    }

    /**
     * False when the conversation is missing, has no taId, or points to a TA that no longer
     * exists; true only when the TA is found and marked disabled.
     */
    fun isConversationDisabled(context: Context, conversationId: String): Boolean {
        val conv = getConversationById(context, conversationId) ?: return false
        if (conv.taId.isEmpty()) return false
        val ta = getTAById(context, conv.taId)
        return ta?.disabled ?: false
    }

    // ═══════════════════════════════════════════
    // TA 分组管理
    // ═══════════════════════════════════════════

    fun getAllTagGroups(context: Context): List<TagGroup> {
        // A missing or unparseable list is treated as empty, so the block below then rebuilds it
        // with only the default group.
        val json = getPrefs(context).getString(KEY_TA_GROUPS, null)
        val type = object : TypeToken<List<TagGroup>>() {}.type
        val groups = if (json != null) {
            try { gson.fromJson<List<TagGroup>>(json, type) ?: emptyList() } catch (_: Exception) { emptyList<TagGroup>() }
        } else emptyList<TagGroup>()

        // 确保默认分组存在
        val mutable = groups.toMutableList()
        // When no group has id "default", one with sortOrder 0 is put first and the list is
        // written back. Example: a stored list holding only "work" (sortOrder 1) comes back as
        // default, work, and that list is persisted.
        if (mutable.none { it.id == "default" }) {
            mutable.add(0, TagGroup("default", TA.DEFAULT_GROUP_NAME, 0))
            saveTagGroups(context, mutable)
        }
        // sortedBy is stable, so groups with equal sortOrder keep their stored order.
        return mutable.sortedBy { it.sortOrder }
    }

    /**
     * Upserts by id. Because it starts from getAllTagGroups, the written list always includes the
     * default group.
     */
    fun saveTagGroup(context: Context, group: TagGroup) {
        val groups = getAllTagGroups(context).toMutableList()
        val index = groups.indexOfFirst { it.id == group.id }
        if (index >= 0) groups[index] = group else groups.add(group)
        saveTagGroups(context, groups)
    }

    fun deleteTagGroup(context: Context, groupId: String) {
        // The "default" id is refused because it is the fallback group for TAs and is recreated on
        // every read anyway.
        if (groupId == "default") return // 默认分组不允许删除
        // 将该组的 TA 移到默认分组
        val tas = getAllTAs(context).filter { it.groupId == groupId }
        // Each saveTA re-reads and rewrites the whole TA list, so moving n TAs costs n full
        // writes; this is done before the group itself is removed.
        for (ta in tas) {
            saveTA(context, ta.copy(groupId = "default"))
        }
        // The group list is read again here so the write below works from the current stored
        // groups.
        val groups = getAllTagGroups(context).toMutableList()
        groups.removeAll { it.id == groupId }
        saveTagGroups(context, groups)
    }

    private fun saveTagGroups(context: Context, groups: List<TagGroup>) {
        getPrefs(context).edit().putString(KEY_TA_GROUPS, gson.toJson(groups)).apply()
    }

    // ═══════════════════════════════════════════
    // 全局 User.md
    // ═══════════════════════════════════════════

    fun getGlobalUserMd(context: Context): String {
        // Returns an empty string when nothing has been saved yet.
        return getPrefs(context).getString(KEY_GLOBAL_USER_MD, "") ?: ""
    }

    fun saveGlobalUserMd(context: Context, content: String) {
        getPrefs(context).edit().putString(KEY_GLOBAL_USER_MD, content).apply()
    }

    /**
     * 从 User.md 中解析用户名。
     */
    fun getUserNameFromUserMd(context: Context): String {
        val userMd = getGlobalUserMd(context)
        return parseUserNameFromUserMd(userMd)
    }

    /**
     * 把用户名同步到 User.md 中对应 section 的第一个 "- " 行。
     * 若该行不存在，也会自动补写。
     */
    fun updateUserNameInUserMd(context: Context, name: String) {
        // Blank names are ignored and nothing is written.
        val normalizedName = name.trim()
        if (normalizedName.isEmpty()) return

        // Blank stored text is replaced by the default template resource before rewriting, so the
        // first name set produces a full template with the name filled in.
        val originalContent = getGlobalUserMd(context).ifBlank {
            context.getString(R.string.user_md_default_template)
        }

        val lines = originalContent.lines()
        // Room for the original lines plus the up to three lines appended below.
        val rewritten = ArrayList<String>(lines.size + 6)
        var inTargetSection = false
        var nameUpdated = false

        for (line in lines) {
            val trimmed = line.trim()

            // Every "## " header switches the target flag, so only items under a header whose
            // trimmed title equals the name section can be replaced.
            if (trimmed.startsWith("## ")) {
                val sectionName = trimmed.removePrefix("## ").trim()
                inTargetSection = sectionName == USER_MD_NAME_SECTION
                rewritten.add(line)
                continue
            }

            // The flag is never cleared, so only the first "- " item in the whole document is
            // rewritten. Example: under the name section, "- Old" then "- Other" becomes "- New"
            // then "- Other".
            if (inTargetSection && !nameUpdated && trimmed.startsWith("- ")) {
                rewritten.add("- $normalizedName")
                nameUpdated = true
                continue
            }

            rewritten.add(line)
        }

        // When no item was replaced, a blank line, the section header and the name are appended at
        // the end.
        if (!nameUpdated) {
            rewritten.add("")
            rewritten.add("## $USER_MD_NAME_SECTION")
            rewritten.add("- $normalizedName")
        }

        // lines() also splits on "\r\n", so the saved text always uses "\n" line endings.
        saveGlobalUserMd(context, rewritten.joinToString("\n"))
    }

    /**
     * 动态获取用户名，回退链：
     * 1. User.md 中解析出的用户名
     * 2. UserProfileManager 中保存的用户昵称
     * 3. 兜底：字符串资源 default_user_name
     */
    fun getEffectiveUserName(context: Context): String {
        // This is the first step of the chain; getUserNameFromUserMd returns only this step,
        // without the fallbacks.
        val userMd = getGlobalUserMd(context)
        val fromUserMd = parseUserNameFromUserMd(userMd)
        if (fromUserMd.isNotBlank()) return fromUserMd

        val nickname = UserProfileManager.getNickname(context)
        if (nickname.isNotBlank()) return nickname

        return context.getString(R.string.default_user_name)
    }

    /**
     * 解析 User.md 中的用户名。多级别回退：
     * L1. 指定标题的 section 下第一个 "- " 行
     * L2. 关键词兜底（跳过占位符）
     */
    private fun parseUserNameFromUserMd(content: String): String {
        // Blank text gives an empty result. A section value that is a placeholder is discarded,
        // and the keyword scan is tried instead.
        if (content.isBlank()) return ""

        // L1: 结构化 Name section
        parseFromSection(content, setOf(USER_MD_NAME_SECTION, "Name", "name"))?.takeUnless { isPlaceholder(it) }
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        // L2: 关键词兜底
        parseKeywordFallback(content)?.takeIf { it.isNotBlank() }?.let { return it }

        // An empty result means no name was found; getEffectiveUserName then moves on to the
        // profile nickname.
        return ""
    }

    /**
     * A value counts as a placeholder if it contains one of the fill-in phrases anywhere, or
     * starts with the optional-field marker in full-width or ASCII brackets. Example: "Alex" is
     * false, "（选填）" is true.
     */
    private fun isPlaceholder(value: String): Boolean {
        return value.startsWith("（请填写") ||
            value.startsWith("(请填写") ||
            value.startsWith("(Please fill") ||
            value.startsWith("(please fill") ||
            value.startsWith("（选填") ||
            value.startsWith("(选填") ||
            value.contains("请填写") ||
            value.contains("Please fill") ||
            value.contains("please fill")
    }

    /**
     * Titles must match exactly after trimming. The first "- " item under any matching section is
     * returned, and the caller does not look at later items if that one is a placeholder.
     */
    private fun parseFromSection(content: String, sectionTitles: Set<String>): String? {
        var inSection = false
        for (line in content.lines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("## ")) {
                inSection = trimmed.removePrefix("## ").trim() in sectionTitles
            } else if (inSection && trimmed.startsWith("- ")) {
                val value = trimmed.removePrefix("- ").trim()
                // An item written as label and value, with either label and a full-width or ASCII
                // colon, yields only the value. Example: "- 名字：Alex" gives "Alex", while "- Alex"
                // gives "Alex" through the line below.
                Regex("^(?:名字|称呼)\\s*[：:]\\s*(.+)$").find(value)?.groupValues?.get(1)?.trim()
                    ?.takeIf { it.isNotBlank() }?.let { return it }
                // 否则整体作名称
                if (value.isNotBlank()) return value
            }
        }
        // Null when no matching section exists or no matching section has a "- " item.
        return null
    }

    /**
     * 从非结构化 User.md 内容中用关键词模式提取用户名。
     */
    private fun parseKeywordFallback(content: String): String? {
        // Each match captures the text after a keyword up to a newline or a comma, full stop or
        // semicolon in either script. Example: "我叫Alex，…" captures "Alex".
        for (m in Regex("(?:我叫|叫我|名字是|名字[：:]|称呼[：:])[ \\t]*([^\\n，。,；;]+)").findAll(content)) {
            val rawName = m.groupValues[1].trim(*charArrayOf()).trim().trimEnd(*charArrayOf()).trim()
            // Placeholders are skipped so a later keyword match can still supply the name.
            if (rawName.isBlank() || isPlaceholder(rawName)) continue
            val cleaned = extractNameField(rawName)
            // A cleaned name longer than 12 characters is rejected and the next match is tried; if
            // none fits, the result is null.
            if (cleaned.length <= 12) return cleaned
        }
        return null
    }

    /**
     * 从原始文本中提取名字字段。
     * 先尝试正则提取；否则在无括号时取第一个空格前的片段。
     */
    private fun extractNameField(raw: String): String {
        val trimmed = raw.trim()
        // Captures the text before the first bracket of either width. Example: "Alex（nickname）"
        // gives "Alex".
        val regex = Regex("^([^（(]+)[（(]")
        if (regex.containsMatchIn(trimmed)) {
            val matched = regex.find(trimmed)?.groupValues?.get(1)?.trim() ?: ""
            if (matched.isNotBlank()) {
                // Trailing commas or enumeration commas left before the bracket are removed.
                // Example: "Alex，(…)" gives "Alex".
                val cleaned = matched.trimEnd('，', ',', '、').trim()
                if (cleaned.isNotBlank()) return cleaned
            }
        }
        // 找到第一个空格，取空格前部分（对于无括号的情况）
        val spaceIdx = trimmed.indexOf(' ')
        // The first-space split applies only when the text has no bracket at all. Example: "Alex
        // Smith" gives "Alex".
        if (spaceIdx > 0 && trimmed.indexOf('（') < 0 && trimmed.indexOf('(') < 0) {
            val head = trimmed.substring(0, spaceIdx).trim()
            if (head.isNotBlank()) return head
        }
        // Neither rule applied, so the whole trimmed text is the name.
        return trimmed
    }

    // ═══════════════════════════════════════════
    // API 配置管理
    // ═══════════════════════════════════════════

    fun getAllApiConfigs(context: Context): List<ApiConfig> {
        // No stored list or a parse error both give an empty list.
        val json = getPrefs(context).getString(KEY_API_CONFIGS, null) ?: return emptyList()
        val type = object : TypeToken<List<ApiConfig>>() {}.type
        return try { gson.fromJson<List<ApiConfig>>(json, type) ?: emptyList() } catch (_: Exception) { emptyList<ApiConfig>() }
    }

    fun saveApiConfig(context: Context, config: ApiConfig) {
        val configs = getAllApiConfigs(context).toMutableList()
        val index = configs.indexOfFirst { it.id == config.id }
        if (index >= 0) {
            configs[index] = config
        } else {
            configs.add(config)
        }
        saveApiConfigs(context, configs)
    }

    fun deleteApiConfig(context: Context, configId: String) {
        val configs = getAllApiConfigs(context).toMutableList()
        configs.removeAll { it.id == configId }
        saveApiConfigs(context, configs)
    }

    fun getApiConfigById(context: Context, configId: String): ApiConfig? {
        return getAllApiConfigs(context).find { it.id == configId }
    }

    /**
     * The default is simply the first config in stored order. saveApiConfig replaces entries in
     * place or appends them, so this is the earliest config still present.
     */
    fun getDefaultApiConfig(context: Context): ApiConfig? {
        val all = getAllApiConfigs(context)
        // 返回第一个配置
        return all.firstOrNull()
    }

    private fun saveApiConfigs(context: Context, configs: List<ApiConfig>) {
        val json = gson.toJson(configs)
        getPrefs(context).edit().putString(KEY_API_CONFIGS, json).apply()
    }

    // ═══════════════════════════════════════════
    // Embedding 配置管理
    // ═══════════════════════════════════════════

    fun getEmbeddingConfig(context: Context): EmbeddingConfig? {
        val json = getPrefs(context).getString(KEY_EMBEDDING_CONFIG, null) ?: return null
        return try {
            // A parse error gives null, the same result as nothing stored.
            gson.fromJson<EmbeddingConfig>(json, EmbeddingConfig::class.java)
        } catch (_: Exception) {
            null
        }
    }

    fun setEmbeddingConfig(context: Context, config: EmbeddingConfig) {
        getPrefs(context).edit().putString(KEY_EMBEDDING_CONFIG, gson.toJson(config)).apply()
    }

    /** 判断是否已配置 embedding */
    fun isEmbeddingConfigured(context: Context): Boolean {
        val cfg = getEmbeddingConfig(context)
        // The emptiness test is left to EmbeddingConfig.isNullOrEmpty, which also receives the
        // null case.
        return !EmbeddingConfig.isNullOrEmpty(cfg)
    }

    // ═══════════════════════════════════════════
    // Embedding 多配置管理
    // ═══════════════════════════════════════════

    fun getEmbeddingConfigs(context: Context): List<EmbeddingConfig> {
        val json = getPrefs(context).getString(KEY_EMBEDDING_CONFIGS, null)
        // Once the list key exists, even holding an empty list, the legacy migration below never
        // runs again, so deleting every config does not bring the legacy one back.
        if (json != null) {
            val type = object : TypeToken<List<EmbeddingConfig>>() {}.type
            return try { gson.fromJson<List<EmbeddingConfig>>(json, type) ?: emptyList<EmbeddingConfig>() } catch (_: Exception) { emptyList<EmbeddingConfig>() }
        }
        // 迁移：旧 KEY_EMBEDDING_CONFIG -> 新列表
        val legacy = getEmbeddingConfig(context)
        if (!EmbeddingConfig.isNullOrEmpty(legacy)) {
            // The migrated entry gets the fixed id "legacy_default" and an empty name. The legacy
            // key itself is kept, so getEmbeddingConfig still returns it.
            val migrated = listOf(legacy!!.copy(id = "legacy_default", name = ""))
            saveEmbeddingConfigs(context, migrated)
            return migrated
        }
        return emptyList()
    }

    /**
     * Starts from getEmbeddingConfigs, so the first save can trigger the migration and keep the
     * legacy entry next to the new one.
     */
    fun saveEmbeddingConfig(context: Context, config: EmbeddingConfig) {
        val configs = getEmbeddingConfigs(context).toMutableList()
        val index = configs.indexOfFirst { it.id == config.id }
        if (index >= 0) {
            configs[index] = config
        } else {
            configs.add(config)
        }
        saveEmbeddingConfigs(context, configs)
    }

    fun deleteEmbeddingConfig(context: Context, id: String) {
        val configs = getEmbeddingConfigs(context).toMutableList()
        configs.removeAll { it.id == id }
        saveEmbeddingConfigs(context, configs)
    }

    fun getEmbeddingConfigById(context: Context, id: String): EmbeddingConfig? {
        return getEmbeddingConfigs(context).firstOrNull { it.id == id }
    }

    private fun saveEmbeddingConfigs(context: Context, configs: List<EmbeddingConfig>) {
        getPrefs(context).edit().putString(KEY_EMBEDDING_CONFIGS, gson.toJson(configs)).apply()
    }

    // ═══════════════════════════════════════════
    // 联网搜索配置管理（多 provider，按 provider 独立存凭证）
    // ═══════════════════════════════════════════

    private fun webSearchKey(provider: String) = "${KEY_WEB_SEARCH_CONFIG}_$provider"

    /** 把旧版单一 WebSearchConfig 迁移到按 provider 分存的结构。 */
    private fun migrateLegacyWebSearchConfig(context: Context) {
        // Runs on every call to the one-argument getWebSearchConfig and does nothing once the
        // legacy key is gone.
        val prefs = getPrefs(context)
        val json = prefs.getString(KEY_WEB_SEARCH_CONFIG, null) ?: return
        try {
            // The legacy JSON is copied unchanged under its provider's key, and that provider
            // becomes active. One edit carries the copy, the activation and the removal, so they
            // commit together. Example: provider "x" ends up under "web_search_config_x".
            val old = gson.fromJson<WebSearchConfig>(json, WebSearchConfig::class.java)
            prefs.edit()
                .putString(webSearchKey(old.provider), json)
                .putString(KEY_WEB_SEARCH_ACTIVE_PROVIDER, old.provider)
                .remove(KEY_WEB_SEARCH_CONFIG)
                .apply()
        } catch (_: Exception) {
            // An unparseable legacy entry is dropped without being migrated.
            prefs.edit().remove(KEY_WEB_SEARCH_CONFIG).apply()
        }
    }

    /** 当前激活 provider 的配置（没设过则 null）。 */
    fun getWebSearchConfig(context: Context): WebSearchConfig? {
        // Migration comes first so a legacy-only setup already has an active provider when it is
        // read below.
        migrateLegacyWebSearchConfig(context)
        val prefs = getPrefs(context)
        // Without an active provider this returns null, even if per-provider configs are saved.
        val active = prefs.getString(KEY_WEB_SEARCH_ACTIVE_PROVIDER, null) ?: return null
        return getWebSearchConfig(context, active)
    }

    /** 指定 provider 的已保存配置（不影响激活项）。 */
    fun getWebSearchConfig(context: Context, provider: String): WebSearchConfig? {
        // This overload does not run the migration, so until the one-argument overload has been
        // called once, a legacy config is not found here.
        val json = getPrefs(context).getString(webSearchKey(provider), null) ?: return null
        return try {
            gson.fromJson<WebSearchConfig>(json, WebSearchConfig::class.java)
        } catch (_: Exception) {
            null
        }
    }

    /** 保存指定 provider 的配置，并把它设为激活项。 */
    fun setWebSearchConfig(context: Context, provider: String, config: WebSearchConfig) {
        // The stored copy has its provider field forced to match the key, and the same edit also
        // makes this provider the active one.
        getPrefs(context).edit()
            .putString(webSearchKey(provider), gson.toJson(config.copy(provider = provider)))
            .putString(KEY_WEB_SEARCH_ACTIVE_PROVIDER, provider)
            .apply()
    }

    /** 当前激活 provider 的配置是否可用。 */
    fun isWebSearchUsable(context: Context): Boolean = WebSearchConfig.isUsable(getWebSearchConfig(context))

    // ═══════════════════════════════════════════
    // 会话管理
    // ═══════════════════════════════════════════

    fun getAllConversations(context: Context): List<Conversation> {
        // The cache path uses a non-local return out of the inline synchronized block. A missing
        // stored list caches an empty list.
        return synchronized(conversationsLock) {
            conversationsCache?.let { return it }
            val json = getPrefs(context).getString(KEY_CONVERSATIONS, null)
            if (json == null) { conversationsCache = emptyList(); return emptyList() }
            val type = object : TypeToken<List<Conversation>>() {}.type
            return try {
                val list: List<Conversation> = gson.fromJson<List<Conversation>>(json, type) ?: emptyList()
                // Gson can leave Kotlin non-null fields as null, so nulls are replaced here, with
                // the title defaulting to the new-chat string. Sorting puts pinned conversations
                // first, then the most recently updated. Example: unpinned at 300 and pinned at
                // 100 give the pinned one first.
                list.map { it.copy(
                    title = it.title ?: context.getString(R.string.chat_new),
                    apiConfigId = it.apiConfigId ?: "",
                    avatarEmoji = it.avatarEmoji ?: "",
                    taId = it.taId ?: "",
                    lastMessage = it.lastMessage ?: "",
                    isPinned = it.isPinned,
                    unreadCount = it.unreadCount,
                    avatarOriginalPath = it.avatarOriginalPath ?: ""
                ) }.sortedWith(compareByDescending<Conversation> { it.isPinned }.thenByDescending { it.updatedAt }).also { conversationsCache = it }
            } catch (e: Exception) {
                // On failure an empty list is returned but the cache stays null, so the next call
                // parses again; only the first 500 characters of the JSON are logged.
                SolmeLog.e("DataStore", "getAllConversations parse failed: ${e.javaClass.simpleName}: ${e.message}", e)
                SolmeLog.e("DataStore", "JSON preview: ${json.take(500)}")
                emptyList()
            }
        }
    }

    /**
     * Parses the stored list directly instead of using the cache and does no sorting. A null title
     * becomes an empty string here, while getAllConversations uses the new-chat string.
     */
    fun getConversationById(context: Context, conversationId: String): Conversation? {
        val json = getPrefs(context).getString(KEY_CONVERSATIONS, null) ?: return null
        val type = object : TypeToken<List<Conversation>>() {}.type
        return try {
            val list: List<Conversation> = gson.fromJson<List<Conversation>>(json, type) ?: return null
            val conv = list.find { it.id == conversationId } ?: return null
            conv.copy(
                title = conv.title ?: "",
                avatarEmoji = conv.avatarEmoji ?: "",
                apiConfigId = conv.apiConfigId ?: "",
                taId = conv.taId ?: "",
                lastMessage = conv.lastMessage ?: "",
                isPinned = conv.isPinned,
                unreadCount = conv.unreadCount,
                avatarOriginalPath = conv.avatarOriginalPath ?: ""
            )
        } catch (e: Exception) {
            SolmeLog.e("DataStore", "getConversationById parse failed: ${e.javaClass.simpleName}: ${e.message}", e)
            null
        }
    }

    fun getConversationsByTaId(context: Context, taId: String): List<Conversation> {
        return getAllConversations(context).filter { it.taId == taId }
    }

    /**
     * Upserts by id inside the lock. The list is written back in the cache's sorted order, so the
     * stored order follows pinning and recency.
     */
    fun saveConversation(context: Context, conversation: Conversation) {
        synchronized(conversationsLock) {
            val conversations = getAllConversations(context).toMutableList()
            val index = conversations.indexOfFirst { it.id == conversation.id }
            if (index >= 0) {
                conversations[index] = conversation
            } else {
                conversations.add(conversation)
            }
            saveConversations(context, conversations)
        }
    }

    /**
     * Removes the conversation from the list inside the lock, then drops its messages and mood
     * state. The other per-conversation data is cleared only when cleanAttachedData is true.
     */
    fun deleteConversation(context: Context, conversationId: String, cleanAttachedData: Boolean = true) {
        synchronized(conversationsLock) {
            val conversations = getAllConversations(context).toMutableList()
            conversations.removeAll { it.id == conversationId }
            saveConversations(context, conversations)
        }
        getPrefs(context).edit().remove("messages_$conversationId").apply()
        deleteMoodState(context, conversationId)
        if (cleanAttachedData) {
            deleteConversationData(context, conversationId)
        }
    }

    /**
     * 清理会话关联的所有本地 SP 数据和定时任务。
     */
    fun deleteConversationData(context: Context, conversationId: String) {
        // A blank id returns early, because otherwise keys like "msg_" and files named by a bare
        // prefix would be hit. The per-conversation settings files below are emptied with clear(),
        // not deleted.
        if (conversationId.isBlank()) return
        // ta_background
        context.getSharedPreferences("ta_background", Context.MODE_PRIVATE)
            .edit().remove(conversationId).apply()
        // chat_backdrop
        context.getSharedPreferences("chat_backdrop", Context.MODE_PRIVATE)
            .edit()
            .remove(conversationId)
            .remove("msg_$conversationId")
            .remove("tool_$conversationId")
            .remove("think_$conversationId")
            .remove("os_" + conversationId)
            .remove("token_$conversationId")
            .apply()
        // circle_background
        context.getSharedPreferences("circle_background", Context.MODE_PRIVATE)
            .edit().remove("uri_$conversationId").apply()
        // chat_signatures
        context.getSharedPreferences("chat_signatures", Context.MODE_PRIVATE)
            .edit().remove("signature_$conversationId").apply()
        // context_token_display
        context.getSharedPreferences("context_token_display", Context.MODE_PRIVATE)
            .edit().remove("tokens_$conversationId").apply()
        // llm_pause_state
        context.getSharedPreferences("llm_pause_state", Context.MODE_PRIVATE)
            .edit().remove(conversationId).apply()
        // chat_drafts
        context.getSharedPreferences("chat_drafts", Context.MODE_PRIVATE)
            .edit()
            .remove(conversationId)
            .remove("${conversationId}_images")
            .apply()
        // solme_skills（启用的技能列表）
        context.getSharedPreferences("solme_skills", Context.MODE_PRIVATE)
            .edit().remove("enabled_skills_$conversationId").apply()
        // 会话级设置类 SP（memory/tool/chat settings 等）
        listOf(
            "memory_settings_", "memory_dedup_", "diary_access_",
            "tool_status_", "enabled_tools_", "chat_settings_",
            "session_instruction_"
        ).forEach { prefix ->
            context.getSharedPreferences("$prefix$conversationId", Context.MODE_PRIVATE)
                .edit().clear().apply()
        }
        // 主动消息与 spark 配置
        deleteProactiveConfig(context, conversationId)
        // Removes the spark config the same way as the proactive config just above, by
        // conversationId.
        deleteSparkConfig(context, conversationId)
        // 定时任务
        runCatching {
            // Any exception from the scheduler store is swallowed by runCatching, so the
            // preference cleanup done above still stands.
            val tasks = SchedulerStore.listTasks(context, conversationId)
            for (task in tasks) {
                // Each task found for the conversation is removed by its own id.
                SchedulerStore.removeTask(context, task.id)
            }
        }
    }

    /**
     * Does nothing for an unknown id; the change goes through saveConversation, which also clears
     * the cache.
     */
    fun setConversationPinned(context: Context, conversationId: String, pinned: Boolean) {
        val conv = getConversationById(context, conversationId) ?: return
        saveConversation(context, conv.copy(isPinned = pinned))
    }

    /**
     * Adds count as given, with no bound.
     */
    fun incrementUnreadCount(context: Context, conversationId: String, count: Int = 1) {
        val conv = getConversationById(context, conversationId) ?: return
        saveConversation(context, conv.copy(unreadCount = conv.unreadCount + count))
    }

    /**
     * Only a zero count becomes 1, so an existing larger count is kept.
     */
    fun markConversationUnread(context: Context, conversationId: String) {
        val conv = getConversationById(context, conversationId) ?: return
        if (conv.unreadCount == 0) {
            saveConversation(context, conv.copy(unreadCount = 1))
        }
    }

    /**
     * Writes only when the count is above zero, which avoids a full list rewrite for a
     * conversation that is already read.
     */
    fun markConversationRead(context: Context, conversationId: String) {
        val conv = getConversationById(context, conversationId) ?: return
        if (conv.unreadCount > 0) {
            saveConversation(context, conv.copy(unreadCount = 0))
        }
    }

    /**
     * Counts only conversations without a TA or with a TA not hidden in messages, and with neither
     * do-not-disturb flag set. Example: counts 2 (hidden TA), 3 (dndAiReply) and 4 (plain) give 4.
     */
    fun getTotalUnreadCount(context: Context): Int {
        val hiddenIds = getHiddenTaIds(context)
        return getAllConversations(context)
            .filter { (it.taId.isEmpty() || !hiddenIds.contains(it.taId)) && !it.dndAiReply && !it.dndProactive }
            .sumOf { it.unreadCount }
    }

    /**
     * The cache is cleared after every write, so the next read parses the saved list again and
     * re-sorts it.
     */
    private fun saveConversations(context: Context, conversations: List<Conversation>) {
        val json = gson.toJson(conversations)
        getPrefs(context).edit().putString(KEY_CONVERSATIONS, json).apply()
        invalidateConversationsCache()
    }

    // ═══════════════════════════════════════════
    // 消息管理
    // ═══════════════════════════════════════════

    fun getMessages(context: Context, conversationId: String): List<Message> {
        // Each conversation's messages are read from their own key; no key gives an empty list.
        val json = getPrefs(context).getString("$KEY_MESSAGES_PREFIX$conversationId", null) ?: return emptyList()
        val type = object : TypeToken<List<Message>>() {}.type
        return try {
            val list: List<Message> = gson.fromJson<List<Message>>(json, type) ?: emptyList()
            // Null content and conversationId are filled in, and sorting by timestamp makes the
            // stored order irrelevant.
            list.map { it.copy(
                content = it.content ?: "",
                conversationId = it.conversationId ?: conversationId
            ) }.sortedBy { it.timestamp }
        } catch (_: Exception) {
            // An unparseable list gives an empty list.
            emptyList()
        }
    }

    /**
     * Upserts the message by id in its conversation's list, then updates that conversation's
     * preview in a second locked block. The lock is released between the two blocks.
     */
    fun saveMessage(context: Context, message: Message) {
        synchronized(conversationsLock) {
            val messages = getMessages(context, message.conversationId).toMutableList()
            val index = messages.indexOfFirst { it.id == message.id }
            if (index >= 0) {
                messages[index] = message
            } else {
                messages.add(message)
            }
            saveMessages(context, message.conversationId, messages)
        }

        synchronized(conversationsLock) {
            // 只更新会话的 lastMessage 和 updatedAt
            val conversations = getAllConversations(context).toMutableList()
            val idx = conversations.indexOfFirst { it.id == message.conversationId }
            // If the conversation is not in the list, the message is still saved but no
            // conversation entry is created.
            if (idx >= 0) {
                val conv = conversations[idx]
                // At most 50 characters with newlines turned into spaces. The timestamp is this
                // message's own, even when it is not the newest; updateConversationLastMessage
                // recomputes both values from the newest message. Example: "Hi\nthere" gives "Hi
                // there".
                val preview = message.content.take(50).replace("\n", " ")
                conversations[idx] = conv.copy(
                    lastMessage = preview,
                    updatedAt = message.timestamp
                )
                saveConversations(context, conversations)
            }
        }
    }

    /**
     * 按最后一条消息只更新会话的 lastMessage 和 updatedAt，不更新 mood。
     */
    fun updateConversationLastMessage(context: Context, conversationId: String) {
        // With no messages, the preview and updatedAt are left as they are.
        val messages = getMessages(context, conversationId)
        val last = messages.lastOrNull() ?: return
        synchronized(conversationsLock) {
            val conversations = getAllConversations(context).toMutableList()
            val idx = conversations.indexOfFirst { it.id == conversationId }
            if (idx >= 0) {
                val conv = conversations[idx]
                val preview = last.content.take(50).replace("\n", " ")
                conversations[idx] = conv.copy(
                    lastMessage = preview,
                    updatedAt = last.timestamp
                )
                saveConversations(context, conversations)
            }
        }
    }

    /**
     * Removes only the messages; the conversation's lastMessage preview stays unchanged.
     */
    fun deleteMessages(context: Context, conversationId: String) {
        getPrefs(context).edit().remove("$KEY_MESSAGES_PREFIX$conversationId").apply()
    }

    /**
     * Written in the order given; getMessages sorts by timestamp on read anyway.
     */
    private fun saveMessages(context: Context, conversationId: String, messages: List<Message>) {
        val json = gson.toJson(messages)
        getPrefs(context).edit().putString("$KEY_MESSAGES_PREFIX$conversationId", json).apply()
    }

    // ═══════════════════════════════════════════
    // 主动消息配置管理
    // ═══════════════════════════════════════════

    fun getAllProactiveConfigs(context: Context): List<ProactiveConfig> {
        // All conversations share one list, matched by conversationId; a missing or unparseable
        // list gives an empty list.
        val json = getPrefs(context).getString(KEY_PROACTIVE_CONFIGS, null) ?: return emptyList()
        val type = object : TypeToken<List<ProactiveConfig>>() {}.type
        return try { gson.fromJson<List<ProactiveConfig>>(json, type) ?: emptyList() } catch (_: Exception) { emptyList<ProactiveConfig>() }
    }

    /**
     * A missing entry yields a default config for the conversation without saving it; the first
     * saveProactiveConfig persists it.
     */
    fun getProactiveConfig(context: Context, conversationId: String): ProactiveConfig {
        return getAllProactiveConfigs(context).find { it.conversationId == conversationId }
            ?: ProactiveConfig(conversationId = conversationId)
    }

    /**
     * Upserts by conversationId, so through this method each conversation has at most one entry.
     */
    fun saveProactiveConfig(context: Context, config: ProactiveConfig) {
        val configs = getAllProactiveConfigs(context).toMutableList()
        val index = configs.indexOfFirst { it.conversationId == config.conversationId }
        if (index >= 0) {
            configs[index] = config
        } else {
            configs.add(config)
        }
        getPrefs(context).edit().putString(KEY_PROACTIVE_CONFIGS, gson.toJson(configs)).apply()
    }

    fun deleteProactiveConfig(context: Context, conversationId: String) {
        val configs = getAllProactiveConfigs(context).toMutableList()
        configs.removeAll { it.conversationId == conversationId }
        getPrefs(context).edit().putString(KEY_PROACTIVE_CONFIGS, gson.toJson(configs)).apply()
    }

    fun getAllSparkConfigs(context: Context): List<SparkConfig> {
        // Same single-list pattern as the proactive configs: a missing or unparseable list gives
        // an empty list.
        val json = getPrefs(context).getString(KEY_SPARK_CONFIGS, null) ?: return emptyList()
        val type = object : TypeToken<List<SparkConfig>>() {}.type
        return try { gson.fromJson<List<SparkConfig>>(json, type) ?: emptyList() } catch (_: Exception) { emptyList<SparkConfig>() }
    }

    /**
     * As with proactive configs, a default is returned unsaved when none is stored.
     */
    fun getSparkConfig(context: Context, conversationId: String): SparkConfig {
        return getAllSparkConfigs(context).find { it.conversationId == conversationId }
            ?: SparkConfig(conversationId = conversationId)
    }

    /**
     * Upserts by conversationId.
     */
    fun saveSparkConfig(context: Context, config: SparkConfig) {
        val configs = getAllSparkConfigs(context).toMutableList()
        val index = configs.indexOfFirst { it.conversationId == config.conversationId }
        if (index >= 0) {
            configs[index] = config
        } else {
            configs.add(config)
        }
        getPrefs(context).edit().putString(KEY_SPARK_CONFIGS, gson.toJson(configs)).apply()
    }

    fun deleteSparkConfig(context: Context, conversationId: String) {
        val configs = getAllSparkConfigs(context).toMutableList()
        configs.removeAll { it.conversationId == conversationId }
        getPrefs(context).edit().putString(KEY_SPARK_CONFIGS, gson.toJson(configs)).apply()
    }

    fun getEnabledProactiveConfigs(context: Context): List<ProactiveConfig> {
        return getAllProactiveConfigs(context).filter { it.enabled }
    }

    /** 更新主动消息的运行时状态（上次主动时间、当日计数与日期） */
    fun updateProactiveRuntimeState(context: Context, conversationId: String, lastProactiveTime: Long, todayCount: Int, todayDate: String) {
        // Read-modify-write that keeps every other field, and creates the entry from defaults if
        // none exists yet.
        saveProactiveConfig(context, getProactiveConfig(context, conversationId).copy(
            lastProactiveTime = lastProactiveTime,
            todayProactiveCount = todayCount,
            todayDate = todayDate
        ))
    }

    /** 用户回复时更新 lastUserMessageTime，并重置连续主动消息计数 */
    fun updateLastUserMessageTime(context: Context, conversationId: String, time: Long) {
        Log.d("SolmeLastUserTime", "updateLastUserMessageTime conv=${conversationId.take(8)} time=$time (${SimpleDateFormat("", Locale.getDefault()).format(Date(time))})", Throwable("caller-trace"))
        // Also resets unrepliedProactiveCount to 0 on every call, creating the config from
        // defaults if needed.
        saveProactiveConfig(context, getProactiveConfig(context, conversationId).copy(
            lastUserMessageTime = time,
            unrepliedProactiveCount = 0
        ))
    }

    // ═══════════════════════════════════════════
    // 心情状态（MoodState）
    // ═══════════════════════════════════════════

    /** 获取会话的心情状态 */
    fun getMoodState(context: Context, conversationId: String): MoodState {
        // A missing entry yields an unsaved default state for the conversation.
        return getAllMoodStates(context).find { it.conversationId == conversationId }
            ?: MoodState(conversationId = conversationId)
    }

    fun getAllMoodStates(context: Context): List<MoodState> {
        val json = getPrefs(context).getString(KEY_MOOD_STATES, null) ?: return emptyList()
        val type = object : TypeToken<List<MoodState>>() {}.type
        // A missing or unparseable list gives an empty list.
        return try { gson.fromJson<List<MoodState>>(json, type) ?: emptyList() } catch (_: Exception) { emptyList() }
    }

    /**
     * Upserts by conversationId in the shared mood-state list.
     */
    fun saveMoodState(context: Context, state: MoodState) {
        val states = getAllMoodStates(context).toMutableList()
        val index = states.indexOfFirst { it.conversationId == state.conversationId }
        if (index >= 0) {
            states[index] = state
        } else {
            states.add(state)
        }
        getPrefs(context).edit().putString(KEY_MOOD_STATES, gson.toJson(states)).apply()
    }

    /**
     * Rewrites the list without this conversation's entry; deleteConversation calls it for every
     * deleted conversation.
     */
    fun deleteMoodState(context: Context, conversationId: String) {
        val states = getAllMoodStates(context).toMutableList()
        states.removeAll { it.conversationId == conversationId }
        getPrefs(context).edit().putString(KEY_MOOD_STATES, gson.toJson(states)).apply()
    }

    /** 用户消息发来时更新心情状态（最近消息时间、内容与最近 3 条摘要）。 */
    fun updateMoodOnUserMessage(context: Context, conversationId: String, time: Long, userMessage: String) {
        val mood = getMoodState(context, conversationId)
        // Appends the first 50 characters and keeps only the newest three. Example: a, b, c plus d
        // gives b, c, d.
        val summaries = (mood.recentSummaries + userMessage.take(50)).takeLast(3)
        val updated = mood.copy(
            lastChat = time,
            lastChatSummary = userMessage.take(50),
            recentSummaries = summaries
        )
        saveMoodState(context, updated)
    }


}
