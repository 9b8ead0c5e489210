/*
 * Maps each persona workspace to a folder under Solme/workspaces on external storage and reads and
 * writes the Markdown, JSON and dated log files inside it, while avatar images go to ta_avatars
 * under the app's internal files directory instead. Every workspace path passes through
 * sanitizeFolderName, which gives the same result when run twice, so callers may pass a display
 * name or an already sanitized name and reach the same folder. Most accessors go through
 * getTAFolder, which creates the folder with persona.md and the initMemoryStructure defaults on
 * first touch, so even a read can create a workspace. workspaceExists, deleteWorkspace and
 * initMemoryStructure use the raw path instead. The object holds no in-memory state beyond
 * constants; everything lives on disk.
 */
package com.renveren.solme.data.workspace

import android.content.Context
import android.graphics.Bitmap
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.SolmeDatabase
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 工作空间文件管理器。
 *
 * 每个 TA 分身在外部存储的 Solme/workspaces/{TA名称}/ 下拥有一个独立文件夹，
 * 里面存放它的人格设定（persona.md）、长期知识（MEMORY.md）、情绪状态（mood.json）、
 * 梦境记录和日记，等等。
 *
 * 【注意事项】
 * - 所有方法依赖 Environment.getExternalStorageDirectory()，需要存储权限。
 */
object WorkspaceManager {

    private const val WORKSPACE_ROOT = "Solme/workspaces"
    private const val MEMORY_DIR = "memory"
    private const val DREAMS_DIR = "memory/dreams"
    private const val DIARY_DIR = "memory/diary"
    private const val KNOWLEDGE_DIR = "knowledge"
    private const val PERSONA_FILE = "persona.md"
    private const val MEMORY_MD_FILE = "MEMORY.md"
    private const val MOOD_JSON_FILE = "mood.json"
    private const val SESSIONS_DB_FILE = "sessions.db"
    private const val SHARED_MEMORIES_FILE = "shared_memories.md"
    private const val PREFERENCES_FILE = "PREFERENCES.md"
    private const val RULE_FILE = "RULE.md"
    private const val BEHAVIOR_FILE = "BEHAVIOR.md"

    /**
     * A getter rather than a stored value, so each access builds a fresh formatter and no
     * SimpleDateFormat instance is shared between callers or threads; every dated file name uses
     * this yyyy-MM-dd pattern.
     */
    private val DATE_FORMAT: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * 获取所有工作空间根目录。
     */
    private fun getWorkspaceRoot(context: Context): File {
        // The context parameter is not used here. mkdirs runs on every call and its result is
        // ignored, so each caller gets the root path whether or not creation succeeded.
        val dir = File(android.os.Environment.getExternalStorageDirectory(), WORKSPACE_ROOT)
        dir.mkdirs()
        return dir
    }

    /**
     * 列出所有已存在的工作空间文件夹。
     */
    fun listExistingWorkspaces(context: Context): List<File> {
        // listFiles returns null when the root cannot be listed, which becomes an empty list;
        // plain files in the root are filtered out.
        return getWorkspaceRoot(context).listFiles()?.filter { it.isDirectory } ?: emptyList()
    }

    /**
     * 根据文件夹名获取 TA 的文件夹 File 对象。如果不存在，创建目录
     * 以及默认的 persona.md 和记忆结构文件。
     */
    fun getTAFolder(context: Context, folderName: String): File {
        // Defaults are written only when the folder is missing. An existing folder with deleted
        // files is returned as is, and the per-file fallbacks in the read methods cover that case.
        val safeFolderName = sanitizeFolderName(folderName)
        val workspaceFolder = File(getWorkspaceRoot(context), safeFolderName)
        if (!workspaceFolder.exists()) {
            workspaceFolder.mkdirs()
            // 创建默认 persona.md（从本地化资源读取）
            File(workspaceFolder, PERSONA_FILE).writeText(context.getString(R.string.persona_default_template))
            // 初始化记忆目录结构和默认文件
            initMemoryStructure(context, folderName)
        }
        return workspaceFolder
    }

    /**
     * 创建一个新的工作空间文件夹，预填充默认文件。
     */
    fun createWorkspace(context: Context, name: String): File {
        // 此处直接创建/获取
        return getTAFolder(context, name)
    }

    /**
     * 把名字转成安全可用的文件夹名，去掉斜杠、冒号等不允许的字符。
     */
    fun sanitizeFolderName(name: String): String {
        // Each of \ / : * ? " < > | becomes an underscore before the 50-character cut, so "a/b:c"
        // gives "a_b_c". Only a name that is empty after that becomes "untitled".
        return name
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .take(50) // 长度限制
            .ifEmpty { "untitled" }
    }

    /**
     * 为 TA 生成唯一的文件夹名：如果名字已存在，追加序号。
     */
    fun generateUniqueFolderName(context: Context, taName: String): String {
        // The loop only checks existence and creates nothing; the caller must create the folder.
        // For example, if "Mia" and "Mia_2" exist, the loop stops at counter 3 and returns
        // "Mia_3". The suffix is added after the 50-character cut, so the result can be longer
        // than 50.
        val baseName = sanitizeFolderName(taName)
        val root = getWorkspaceRoot(context)
        if (!File(root, baseName).exists()) return baseName

        var counter = 2
        while (File(root, "${baseName}_$counter").exists()) { counter++ }
        return "${baseName}_$counter"
    }

    /**
     * 检查工作空间是否已存在
     */
    fun workspaceExists(context: Context, folderName: String): Boolean {
        // Unlike the getters, this never creates the workspace folder itself; only the shared root
        // may be created.
        return File(getWorkspaceRoot(context), sanitizeFolderName(folderName)).exists()
    }

    /**
     * 初始化记忆目录结构。
     *
     * 创建以下目录和文件：
     *   workspace/
     *     MEMORY.md          ← 长期记忆主文件
     *     mood.json          ← 情绪状态持久化
     *     PREFERENCES.md     ← 用户偏好
     *     RULE.md            ← 规则
     *     BEHAVIOR.md        ← 行为规则
     *     knowledge/
     *       shared_memories.md  ← 共享知识
     *     memory/
     *       dreams/           ← 梦境日记
     *       diary/            ← 全息日记
     */
    fun initMemoryStructure(context: Context, folderName: String) {
        // Uses the raw path so this method does not go through getTAFolder's creation branch. Each
        // file below is written only when absent, so calling this on an existing workspace fills
        // in missing pieces and never overwrites content.
        val taFolder = getRawTAFolder(context, folderName)

        // 记忆子目录
        val memoryDir = File(taFolder, MEMORY_DIR)
        // mkdirs also creates the workspace folder itself if it is missing.
        memoryDir.mkdirs()
        File(memoryDir, "dreams").mkdirs()
        File(memoryDir, "diary").mkdirs()

        // MEMORY.md 长期记忆（空文件）
        val memoryMd = File(taFolder, MEMORY_MD_FILE)
        if (!memoryMd.exists()) {
            memoryMd.writeText("")
        }

        // mood.json 情绪状态（空 JSON 对象）
        val moodJson = File(taFolder, MOOD_JSON_FILE)
        if (!moodJson.exists()) {
            moodJson.writeText("{}")
        }

        // knowledge/shared_memories.md 共享知识（默认内容来自本地化资源）
        val knowledgeDir = File(taFolder, KNOWLEDGE_DIR)
        knowledgeDir.mkdirs()
        val sharedMemories = File(knowledgeDir, SHARED_MEMORIES_FILE)
        if (!sharedMemories.exists()) {
            sharedMemories.writeText(context.getString(R.string.workspace_default_shared_memories))
        }

        // PREFERENCES.md 用户偏好（空文件）
        val preferences = File(taFolder, PREFERENCES_FILE)
        if (!preferences.exists()) {
            preferences.writeText("")
        }

        // RULE.md 规则（空文件）
        val rule = File(taFolder, RULE_FILE)
        if (!rule.exists()) {
            rule.writeText("")
        }

        // BEHAVIOR.md 行为规则（空文件）
        val behavior = File(taFolder, BEHAVIOR_FILE)
        if (!behavior.exists()) {
            behavior.writeText("")
        }
    }

    /**
     * 获取原始 TA 文件夹路径（不创建默认文件）。
     */
    private fun getRawTAFolder(context: Context, folderName: String): File {
        val safeFolderName = sanitizeFolderName(folderName)
        val root = getWorkspaceRoot(context)
        return File(root, safeFolderName)
    }

    // ==================== 记忆目录/文件 ====================

    /**
     * 获取记忆目录。
     */
    fun getMemoryDir(context: Context, folderName: String): File {
        // Going through getTAFolder means asking for a subdirectory of an unknown workspace first
        // creates that workspace with its defaults.
        val dir = File(getTAFolder(context, folderName), MEMORY_DIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * 获取梦境日记目录。
     */
    fun getDreamsDir(context: Context, folderName: String): File {
        val dir = File(getMemoryDir(context, folderName), "dreams")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * 获取全息日记目录。
     */
    fun getDiaryDir(context: Context, folderName: String): File {
        val dir = File(getMemoryDir(context, folderName), "diary")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * 获取知识库目录（含 shared_memories.md）。
     */
    fun getKnowledgeDir(context: Context, folderName: String): File {
        val dir = File(getTAFolder(context, folderName), KNOWLEDGE_DIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * 获取指定日期（默认当天）的每日日志文件。
     * @return 文件路径，不存在则由调用者创建
     */
    fun getDailyMemoryFile(context: Context, folderName: String, date: Date = Date()): File {
        // Only builds the path; the file is not created. getTodayMemoryFile is the variant that
        // creates it.
        val dateStr = DATE_FORMAT.format(date)
        return File(getMemoryDir(context, folderName), "$dateStr.md")
    }

    /**
     * 获取今天的每日日志文件，如果不存在则创建带标题的新文件。
     */
    fun getTodayMemoryFile(context: Context, folderName: String): File {
        val file = getDailyMemoryFile(context, folderName, Date())
        if (!file.exists()) {
            // A new file starts with a "# Daily Memory: yyyy-MM-dd" heading and a blank line, so
            // appended entries follow the heading.
            file.writeText("# Daily Memory: ${DATE_FORMAT.format(Date())}\n\n")
        }
        return file
    }

    /**
     * 列出记忆目录中最近 N 天的日志文件。
     */
    fun getRecentDailyMemoryFiles(context: Context, folderName: String, days: Int): List<File> {
        val memoryDir = getMemoryDir(context, folderName)
        // getMemoryDir has already tried mkdirs, so this guards the case where creation failed.
        if (!memoryDir.exists()) return emptyList()

        // Zero-padded fixed-width dates make name order equal date order. With three logs d1<d2<d3
        // and days = 2, the descending sort gives [d3, d2, d1], take gives [d3, d2] and reversed
        // gives [d2, d3], oldest first. days = 0 gives an empty list and a negative value makes
        // take throw IllegalArgumentException. Files in dreams/ and diary/ are never included,
        // since listFiles is not recursive.
        val datePattern = Regex("""\d{4}-\d{2}-\d{2}\.md""")
        return memoryDir.listFiles()
            ?.filter { it.isFile && datePattern.matches(it.name) }
            ?.sortedByDescending { it.name }
            ?.take(days)
            ?.reversed() // 按时间正序
            ?: emptyList()
    }

    /**
     * 获取梦境日记文件。
     */
    fun getDreamFile(context: Context, folderName: String, date: Date = Date()): File {
        // Path only; the file is not created. The dreams directory is created on the way.
        val dateStr = DATE_FORMAT.format(date)
        return File(getDreamsDir(context, folderName), "$dateStr.md")
    }

    /**
     * 获取全息日记文件。
     */
    fun getDiaryFile(context: Context, folderName: String, date: Date = Date()): File {
        val dateStr = DATE_FORMAT.format(date)
        return File(getDiaryDir(context, folderName), "$dateStr.md")
    }

    // ==================== MEMORY.md 读写 ====================

    /** 读取 MEMORY.md 内容 */
    fun readMemoryMd(context: Context, folderName: String): String {
        val file = File(getTAFolder(context, folderName), MEMORY_MD_FILE)
        // A missing file reads as empty text with no trimming, unlike PREFERENCES.md, RULE.md and
        // BEHAVIOR.md.
        return if (file.exists()) file.readText() else ""
    }

    /** 覆写 MEMORY.md 内容 */
    fun writeMemoryMd(context: Context, folderName: String, content: String) {
        File(getTAFolder(context, folderName), MEMORY_MD_FILE).writeText(content)
    }

    /** 追加内容到 MEMORY.md（追加模式） */
    fun appendMemoryMd(context: Context, folderName: String, content: String) {
        // No separator or newline is inserted, so the caller must supply line breaks between
        // entries.
        File(getTAFolder(context, folderName), MEMORY_MD_FILE).appendText(content)
    }

    // ==================== mood.json 读写 ====================

    /** 读取 mood.json 内容 */
    fun readMoodJson(context: Context, folderName: String): String {
        val file = File(getTAFolder(context, folderName), MOOD_JSON_FILE)
        // The "{}" fallback matches the content initMemoryStructure writes, so callers see the
        // same text for a new or a missing file.
        return if (file.exists()) file.readText() else "{}"
    }

    /** 写入 mood.json 内容 */
    fun writeMoodJson(context: Context, folderName: String, content: String) {
        File(getTAFolder(context, folderName), MOOD_JSON_FILE).writeText(content)
    }

    // ==================== persona.md 读取 ====================

    /**
     * 读取 persona.md 的内容。
     *
     * 首次创建 TA 时会自动生成默认模板；文件不存在时也返回默认模板。
     */
    fun readPersona(context: Context, folderName: String): String {
        val file = File(getTAFolder(context, folderName), PERSONA_FILE)
        // The fallback covers a folder that already existed when persona.md was removed, since
        // getTAFolder then writes nothing.
        return if (file.exists()) file.readText() else context.getString(R.string.persona_default_template)
    }

    /**
     * 读取 persona.md，但如果是默认模板或模板（以 "# AI" 开头）则返回空字符串。
     * 用于 system prompt 组装时跳过未定制的人格。
     */
    fun readPersonaOrSkip(context: Context, folderName: String): String {
        val content = readPersona(context, folderName)
        val trimmed = content.trim()
        // Both sides are trimmed before comparing, so whitespace differences around the template
        // still count as the default.
        val defaultTemplate = context.getString(R.string.persona_default_template)
        // The "# AI" check runs on the untrimmed content, so a leading blank line defeats it. It
        // matches AI as a whole word, so a persona named "AIko" (heading "# AIko") is kept.
        if (trimmed == defaultTemplate.trim() || Regex("^# AI\\b").containsMatchIn(content)) return ""
        // The non-template content is returned untrimmed, as read.
        return content
    }

    /**
     * 读取 MEMORY.md 的尾部内容（最近的记忆）。
     * 超过 maxLength×2 个字符时只保留末尾 maxLength×2 个字符，并加上截断提示。
     */
    fun readMemoryMdTruncated(context: Context, folderName: String, maxLength: Int): String {
        val content = readMemoryMd(context, folderName)
        // The cut is by characters, not entries, so it can start in the middle of a line. With
        // maxLength = 1000, 2500 characters become the marker line plus the last 2000, and 1800
        // characters come back unchanged. The result is longer than maxLength*2 by the marker's
        // length.
        return if (content.length > maxLength * 2) {
            // 取尾部（最近的记忆）
            content.takeLast(maxLength * 2).let { "...(older entries truncated)...\n" + it }
        } else content
    }

    /**
     * 写入 persona.md 内容。
     */
    fun writePersona(context: Context, folderName: String, content: String) {
        // Overwrites the whole file, replacing any default template.
        File(getTAFolder(context, folderName), PERSONA_FILE).writeText(content)
    }

    /**
     * 读取 PREFERENCES.md 内容（用户偏好）。
     */
    fun readPreferences(context: Context, folderName: String): String {
        val file = File(getTAFolder(context, folderName), PREFERENCES_FILE)
        // Trimmed, so a file holding only whitespace reads as "".
        return if (file.exists()) file.readText().trim() else ""
    }

    /**
     * 读取 RULE.md 内容（规则）。
     */
    fun readRule(context: Context, folderName: String): String {
        val file = File(getTAFolder(context, folderName), RULE_FILE)
        return if (file.exists()) file.readText().trim() else ""
    }

    /**
     * 读取 BEHAVIOR.md 内容（行为规则）。
     */
    fun readBehavior(context: Context, folderName: String): String {
        val file = File(getTAFolder(context, folderName), BEHAVIOR_FILE)
        return if (file.exists()) file.readText().trim() else ""
    }

    /**
     * 写入带角色名头部的 persona.md。
     * 格式：
     * ```
     * # 角色名
     *
     * （persona_you_are 资源文本）
     *
     * （附加人格描述，可选）
     * ```
     * 首行 `#` 标题被 [readPersonaName] 读为角色名。
     */
    fun writePersonaWithName(context: Context, folderName: String, personaName: String, extraPersona: String = "") {
        val sb = StringBuilder()
        // The name is trimmed in both the heading and the resource text. A blank name yields the
        // heading "# ", which readPersonaName then reports as null.
        sb.append("# ").append(personaName.trim()).append("\n\n")
        sb.append(context.getString(R.string.persona_you_are, personaName.trim()))
        // A blank extraPersona is left out entirely, so no trailing blank lines are written.
        if (extraPersona.isNotBlank()) {
            sb.append("\n\n").append(extraPersona.trim())
        }
        writePersona(context, folderName, sb.toString())
    }

    /**
     * 从 persona.md 头部读取角色名。
     * 约定：第一个非空行以 `#` 开头，后面的文字（去除首尾空白）就是角色名。
     * 如果内容为空、首个非空行不是 `#` 开头或标题为空，返回 null。
     */
    fun readPersonaName(context: Context, folderName: String): String? {
        val content = readPersona(context, folderName)
        if (content.isBlank()) return null
        // Leading blank lines are skipped. Only one "#" is removed, so a first line "## Mia"
        // yields the name "# Mia", and a first line "#" alone yields null.
        val firstLine = content.lineSequence().firstOrNull { it.isNotBlank() } ?: return null
        return if (firstLine.startsWith("#")) {
            firstLine.removePrefix("#").trim().ifBlank { null }
        } else null
    }

    /**
     * 列出工作空间根目录内的所有文件和文件夹。
     * 文件夹在前。
     */
    fun listWorkspaceFiles(context: Context, folderName: String): List<File> {
        val taFolder = getTAFolder(context, folderName)
        return listFilesInDir(taFolder)
    }

    /**
     * 列出指定目录下的所有文件夹和文件（不递归）。
     * 排序：文件夹在前，然后按名称字母序。
     * @param dir 目录
     * @return 文件/文件夹列表
     */
    fun listFilesInDir(dir: File): List<File> {
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        val entries = dir.listFiles() ?: return emptyList()
        // compareBy on !isDirectory puts directories (false) before files (true). Names are then
        // compared lowercased with Locale.ROOT, so "Alpha" sorts before "beta" regardless of case
        // or device locale.
        return entries.toList().sortedWith(
            compareBy<File> { !it.isDirectory } // 文件夹在前
                .thenBy { it.name.lowercase(Locale.ROOT) }
        )
    }

    /**
     * 判断文件是否为二进制数据库相关文件（不应作为文本读取/编辑）。
     * 包括：.db, .db-journal, .db-wal, .db-shm
     */
    fun isBinaryDbFile(file: File): Boolean {
        // Matching is by name suffix only and is case-sensitive, so "x.DB" is treated as text.
        return file.name.endsWith(".db") ||
               file.name.endsWith(".db-journal") ||
               file.name.endsWith(".db-wal") ||
               file.name.endsWith(".db-shm")
    }

    /**
     * 删除工作空间。存在 sessions.db 时先关闭对应数据库，再删除整个文件夹。
     */
    fun deleteWorkspace(context: Context, folderName: String) {
        // The raw path is used so deleting a missing workspace does not first create one with
        // defaults. The database is closed before deletion so its handle on this folder is
        // released first, and any exception from close is ignored so deletion still runs. The
        // boolean from deleteRecursively is ignored, so a partial deletion is not reported.
        val taFolder = getRawTAFolder(context, folderName)
        if (File(taFolder, SESSIONS_DB_FILE).exists()) {
            try { SolmeDatabase.close(taFolder) } catch (_: Exception) {}
        }
        taFolder.deleteRecursively()
    }

    /**
     * 读取任意文本文件的内容。
     * 目录和二进制数据库文件返回提示文本，读取失败返回错误提示。
     */
    fun readAnyFile(file: File, context: Context): String {
        // The checks run in this order: missing file gives "", a directory gives the placeholder,
        // a database file gives the hint, and otherwise the text is read. A read error returns the
        // formatted message instead of throwing, and e.message may be null.
        if (!file.exists()) return ""
        if (file.isDirectory) return context.getString(R.string.workspace_dir_placeholder)
        if (isBinaryDbFile(file)) return context.getString(R.string.workspace_db_binary_hint)
        return try { file.readText() } catch (e: Exception) { context.getString(R.string.workspace_read_failed, e.message) }
    }

    /**
     * 写入任意文本文件内容。
     */
    fun writeAnyFile(file: File, content: String) {
        // Overwrites without the binary check that readAnyFile applies.
        file.writeText(content)
    }

    /**
     * 保存 TA 头像图片，返回保存后的文件路径。
     * 同一 TA 的旧头像会被删除。
     */
    fun saveTAAvatar(context: Context, taId: String, sourceUri: android.net.Uri): String {
        // Avatars live in internal app storage, not the workspace, and are keyed by the first 8
        // characters of taId.
        val avatarDir = File(context.filesDir, "ta_avatars")
        if (!avatarDir.exists()) avatarDir.mkdirs()

        // 删除旧的同 TA 头像
        avatarDir.listFiles()?.filter { it.name.startsWith("ta_${taId.take(8)}") }?.forEach { it.delete() }

        // The timestamp makes every save a new path, so a caller holding an older path does not
        // see it overwritten.
        val destFile = File(avatarDir, "ta_${taId.take(8)}_${System.currentTimeMillis()}.jpg")
        try {
            // If streaming throws, the source is opened a second time and read fully into memory.
            // "" is returned only when that second attempt also throws.
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            }
        } catch (e: Exception) {
            // 回退：一次性读取全部字节后写入
            try {
                val inputStream = context.contentResolver.openInputStream(sourceUri)
                val bytes = inputStream?.readBytes()
                inputStream?.close()
                if (bytes != null) {
                    destFile.writeBytes(bytes)
                }
            } catch (e2: Exception) {
                return ""
            }
        }

        return destFile.absolutePath
    }

    /**
     * 直接保存 Bitmap 作为 TA 头像
     */
    fun saveTAAvatarBitmap(context: Context, taId: String, bitmap: Bitmap): String {
        val avatarDir = File(context.filesDir, "ta_avatars")
        if (!avatarDir.exists()) avatarDir.mkdirs()

        // Unlike saveTAAvatar, this keeps the TA's "_original_" image and replaces only the
        // display avatar.
        avatarDir.listFiles()?.filter { 
            it.name.startsWith("ta_${taId.take(8)}") && !it.name.contains("_original_")
        }?.forEach { it.delete() }

        val destFile = File(avatarDir, "ta_${taId.take(8)}_${System.currentTimeMillis()}.jpg")
        return try {
            // JPEG at quality 90. A compression or write exception returns "", but the old avatar
            // has already been deleted by then.
            FileOutputStream(destFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            destFile.absolutePath
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 保存 TA 原始头像（文件名带 "_original_"），
     * 同一 TA 旧的原始头像会被删除
     */
    fun saveTAAvatarOriginalBitmap(context: Context, taId: String, bitmap: Bitmap): String {
        val avatarDir = File(context.filesDir, "ta_avatars")
        if (!avatarDir.exists()) avatarDir.mkdirs()

        avatarDir.listFiles()?.filter { 
            // Only earlier originals are removed; the display avatar written by the other two
            // methods stays.
            it.name.startsWith("ta_${taId.take(8)}_original_")
        }?.forEach { it.delete() }

        val destFile = File(avatarDir, "ta_${taId.take(8)}_original_${System.currentTimeMillis()}.jpg")
        return try {
            // The original is stored at quality 95, higher than the display avatar's 90.
            FileOutputStream(destFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            destFile.absolutePath
        } catch (e: Exception) {
            ""
        }
    }
}
