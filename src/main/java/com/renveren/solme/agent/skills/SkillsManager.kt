/*
 * Finds markdown skill definitions in a "Solme/skills" folder on external storage and records
 * which skill names are switched on for each conversation. A skill is either a subdirectory
 * holding .md files or a loose .md file at the top level, and the leading "---" block of its
 * definition is read as key: value pairs into a SkillInfo. Enabled names are kept as a JSON array
 * in private SharedPreferences, under a key ending in the conversation id. getEnabledSkillsContent
 * matches that set against a fresh disk scan to build one markdown text, and both scans run on the
 * IO dispatcher.
 */
package com.renveren.solme.agent.skills

import android.content.Context
import android.os.Environment
import com.renveren.solme.util.SolmeLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Manages skills stored on disk and their per-conversation enabled state.
 */
object SkillsManager {
    private const val TAG = "SkillsManager"
    private val gson = Gson()
    private const val PREF_NAME = "solme_skills"
    private const val KEY_ENABLED_SKILLS_PREFIX = "enabled_skills_"
    private const val SKILLS_DIR_NAME = "skills"
    private const val SKILL_FILE = "SKILL.md"

    /**
     * The context argument is not used, and the result of mkdirs is not checked, so the returned
     * directory can still be missing or unreadable; both scans treat a null listFiles as having no
     * skills.
     */
    fun getSkillsDir(context: Context): File {
        val dir = File(Environment.getExternalStorageDirectory(), "Solme/skills")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Scan the skills directory for installed skills.
     * @return List of skill metadata found on disk.
     */
    suspend fun listInstalledSkills(context: Context): List<SkillInfo> = withContext(Dispatchers.IO) {
        val skillsDir = getSkillsDir(context)
        SolmeLog.d(TAG, "listInstalledSkills dir: ${skillsDir.absolutePath}, exists=${skillsDir.exists()}, canRead=${skillsDir.canRead()}")
        // listFiles gives null when the path is not a readable directory, and that case yields an
        // empty list rather than an error.
        val files = skillsDir.listFiles() ?: run {
            SolmeLog.w(TAG, "listFiles returned null!")
            return@withContext emptyList()
        }
        SolmeLog.d(TAG, "listFiles count: ${files.size}, names: ${files.map { it.name }}")
        val skills = mutableListOf<SkillInfo>()
        // 1. Directory-based skills (one level deep: skillDir/SKILL.md or skillDir/xx.md)
        for (dir in files.filter { it.isDirectory }) {
            // SKILL.md is preferred; otherwise the alphabetically first .md file is used, so
            // "a.md" wins over "b.md", and a directory with no .md file is skipped.
            val preferred = File(dir, SKILL_FILE)
            val skillDef = when {
                preferred.exists() -> preferred
                else -> dir.listFiles()
                    ?.filter { it.isFile && it.extension.equals("md", ignoreCase = true) }
                    ?.minByOrNull { it.name } // deterministic fallback
            } ?: continue

            try {
                val content = skillDef.readText()
                val skill = parseSkillMd(content, dir.name)
                if (skill != null) skills.add(skill)
            } catch (e: Exception) {
                SolmeLog.w(TAG, "Failed to parse skill ${dir.name}", e)
            }
        }

        // 2. File-based skills (one level deep: skills/xx.md)
        for (file in files.filter { it.isFile && it.extension.equals("md", ignoreCase = true) }) {
            // A top-level SKILL.md, in any letter case, is never treated as a file-based skill.
            if (file.name.equals(SKILL_FILE, ignoreCase = true)) continue
            try {
                val content = file.readText()
                val skill = parseSkillMd(content, file.nameWithoutExtension)
                if (skill != null) skills.add(skill)
            } catch (e: Exception) {
                SolmeLog.w(TAG, "Failed to parse skill file ${file.name}", e)
            }
        }

        // Directory skills come before file skills, each in listFiles order, and skills with the
        // same name are both kept.
        skills
    }

    /**
     * Check if a specific skill is enabled.
     */
    fun isSkillEnabled(context: Context, conversationId: String, skillName: String): Boolean {
        val enabledSet = getEnabledSkillsSet(context, conversationId)
        // Matching is by the parsed skill name, which is the frontmatter name when present, not
        // necessarily the directory or file name.
        return enabledSet.contains(skillName)
    }

    /**
     * Enable or disable a skill for a conversation.
     */
    fun setSkillEnabled(context: Context, conversationId: String, skillName: String, enabled: Boolean) {
        // The stored set is copied, changed and written back whole; adding a name already present
        // or removing a missing one leaves it unchanged.
        val currentSet = getEnabledSkillsSet(context, conversationId).toMutableSet()
        if (enabled) {
            currentSet.add(skillName)
        } else {
            currentSet.remove(skillName)
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // read sees the change.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_ENABLED_SKILLS_PREFIX + conversationId, gson.toJson(currentSet))
            .apply()
    }

    /**
     * Get list of enabled skill names for a conversation.
     */
    fun getEnabledSkills(context: Context, conversationId: String): List<String> {
        return getEnabledSkillsSet(context, conversationId).toList()
    }

    /**
     * Get formatted content from all enabled skills for a conversation.
     */
    suspend fun getEnabledSkillsContent(context: Context, conversationId: String): String = withContext(Dispatchers.IO) {
        val enabledSet = getEnabledSkillsSet(context, conversationId)
        // An empty set returns before any disk access.
        if (enabledSet.isEmpty()) return@withContext ""

        val skillsDir = getSkillsDir(context)
        val allFiles = skillsDir.listFiles() ?: return@withContext ""
        val details = mutableListOf<String>()

        // 1. Directory-based skills
        for (dir in allFiles.filter { it.isDirectory }) {
            val skillFiles = dir.listFiles()?.filter { it.isFile && it.extension.equals("md", ignoreCase = true) } ?: continue
            if (skillFiles.isEmpty()) continue
            try {
                // SKILL.md is matched here case-insensitively among the listed files, so a file
                // named "skill.md" is chosen as the definition.
                val skillDef = skillFiles.find { it.name.equals(SKILL_FILE, ignoreCase = true) }
                    ?: skillFiles.minByOrNull { it.name }
                    ?: continue
                val content = skillDef.readText()
                val skill = parseSkillMd(content, dir.name)
                if (skill != null && enabledSet.contains(skill.name)) {
                    // SKILL.md comes first and the rest follow by lowercase name, so "b.md",
                    // "SKILL.md" and "A.md" come out as SKILL.md, A.md, b.md; every file has its
                    // frontmatter stripped.
                    val sections = skillFiles
                        .sortedWith(compareByDescending<File> { it.name.equals(SKILL_FILE, ignoreCase = true) }
                            .thenBy { it.name.lowercase() })
                        .map { file ->
                            val itemContent = file.readText()
                            val body = extractBody(itemContent)
                            "#### ${file.name}\n$body"
                        }
                    // Each skill becomes a "###" heading with its display name, followed by a
                    // "####" heading for each of its files.
                    details += "### ${skill.displayName}\n${sections.joinToString("\n\n")}"
                }
            } catch (e: Exception) {
                SolmeLog.w(TAG, "Failed to read skill ${dir.name}", e)
            }
        }

        // 2. File-based skills
        for (file in allFiles.filter { it.isFile && it.extension.equals("md", ignoreCase = true) }) {
            if (file.name.equals(SKILL_FILE, ignoreCase = true)) continue
            val skillName = file.nameWithoutExtension
            try {
                val content = file.readText()
                // The file is read and parsed before the enabled check, and a skill that is not
                // enabled is passed over with continue.
                val skill = parseSkillMd(content, skillName)?.takeIf { enabledSet.contains(it.name) } ?: continue
                val body = extractBody(content)
                details += "### ${skill.displayName}\n$body"
            } catch (e: Exception) {
                SolmeLog.w(TAG, "Failed to read skill file ${file.name}", e)
            }
        }

        if (details.isEmpty()) return@withContext ""

        "" + details.joinToString("\n\n")
    }

    /**
     * The closing marker is the next "---" anywhere after the first three characters, so
     * "---\nname: x\n---\nBody" yields "Body"; with no closing marker the content is returned
     * untrimmed.
     */
    internal fun extractBody(content: String): String {
        val trimmed = content.trim()
        if (trimmed.startsWith("---")) {
            val endIndex = trimmed.indexOf("---", 3)
            if (endIndex >= 0) {
                return trimmed.substring(endIndex + 3).trim()
            }
        }
        return content
    }

    internal fun getEnabledSkillsSet(context: Context, conversationId: String): Set<String> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A conversation with nothing stored counts as having no enabled skills.
        val json = prefs.getString(KEY_ENABLED_SKILLS_PREFIX + conversationId, null) ?: return emptySet()
        return try {
            val type = object : TypeToken<Set<String>>() {}.type
            // Malformed JSON, or a stored "null" that makes fromJson return null, also yields an
            // empty set, which disables all skills for that conversation.
            gson.fromJson(json, type) ?: emptySet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    /**
     * Missing or blank fields fall back in turn: name to fallbackName, display name to name, and
     * version to "1.0.0". The description is taken as it stands. enabledByDefault is only recorded
     * here, and isSkillEnabled looks only at the stored set.
     */
    internal fun parseSkillMd(content: String, fallbackName: String): SkillInfo? {
        val frontmatter = extractFrontmatter(content)
        val skillName = frontmatter["name"]?.ifBlank { null } ?: fallbackName
        val displayName = frontmatter["display_name"]?.ifBlank { null } ?: skillName
        val description = frontmatter["description"] ?: ""
        val version = frontmatter["version"]?.ifBlank { null } ?: "1.0.0"
        val enabledByDefault = frontmatter["enabled_by_default"]?.let { parseBoolean(it) } ?: false
        val toolsJson = frontmatter["tools"] ?: ""
        val tools = parseToolsList(toolsJson)

        return SkillInfo(
            name = skillName,
            displayName = displayName,
            description = description,
            version = version,
            enabledByDefault = enabledByDefault,
            tools = tools
        )
    }

    /**
     * The first line must be "---" once trimmed, and reading stops at the next "---" line or at
     * the end. Each line is split at its first colon, so "description: a: b" gives "a: b". Lines
     * with no colon, or with a colon as the first character, are ignored, and a repeated key keeps
     * its last value.
     */
    private fun extractFrontmatter(content: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        val lines = content.lines()
        if (lines.isEmpty() || lines[0].trim() != "---") return map
        for (i in 1 until lines.size) {
            val line = lines[i]
            if (line.trim() == "---") break
            val colonIndex = line.indexOf(':')
            if (colonIndex > 0) {
                val key = line.substring(0, colonIndex).trim()
                val value = line.substring(colonIndex + 1).trim()
                map[key] = value
            }
        }
        return map
    }

    private fun parseBoolean(s: String): Boolean {
        // "TRUE", "Yes" and "1" count as true; any other text counts as false.
        return s.lowercase() == "true" || s == "1" || s.lowercase() == "yes"
    }

    private fun parseToolsList(s: String): List<String> {
        if (s.isBlank()) return emptyList()
        // Splitting is on commas with empty items dropped, so "a, ,b" becomes [a, b].
        return s.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
