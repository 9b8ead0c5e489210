/*
 * Packs one TA's data into a zip in the app cache, and restores a TA from such a zip. Export
 * resolves the TA's workspace folder and builds maps from each referenced file's absolute path to
 * a unique archive path. It writes manifest.json with those maps, then the workspace tree,
 * filtered SharedPreferences as JSON under prefs/, the mapped files under assets/ and the enabled
 * sticker packs under stickers/. Import unzips into a timestamped cache folder, checks the
 * manifest and replaces the workspace folder under external storage. It then restores prefs and
 * database rows, copies assets into filesDir subfolders, and uses the same maps to rewrite stored
 * paths to their new locations. Both public entry points run on Dispatchers.IO and report progress
 * through onStep with localized strings.
 */
package com.renveren.solme.data.migration

import android.content.Context
import com.renveren.solme.R
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.DraftStore
import com.renveren.solme.data.local.FavoriteStore
import com.renveren.solme.data.local.circle.CircleDbMigration
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import com.renveren.solme.util.SolmeLog
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.LinkedHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import android.os.Environment
import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.data.circle.CircleScheduler
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.memory.SolmeDatabase
import com.renveren.solme.data.local.memory.search.VectorSearchManager
import com.renveren.solme.data.local.sticker.StickerConfig
import com.renveren.solme.data.local.sticker.StickerStore
import com.renveren.solme.data.proactive.ProactiveScheduler
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.circle.CircleBackgroundStore
import java.io.BufferedOutputStream

/**
 * TA 导出/导入管理器。
 *
 * 导出：将某个 TA 的数据（数据库记录 + JSON化的SharedPreferences + 媒体文件）打包为 zip 文件。
 *
 * 导入：解压 zip，恢复 TA 的数据与 SharedPreferences 条目，
 *  媒体文件复制到各自目录，并重写数据中的路径引用。
 */
object TAMigrationManager {

    /**
     * Log tag for the helper methods; the two main flows log with the same text written as a
     * literal.
     */
    private const val TAG = "TAMigration"

    /**
     * Manifest format version: export writes version 1, and import rejects any manifest whose
     * version is greater than 1.
     */
    private const val MANIFEST_VERSION = 1
    private const val MANIFEST_FILE = "manifest.json"
    /**
     * Top-level folders inside the archive: prefs holds JSON-encoded preference stores, workspace
     * holds the TA folder tree, assets holds the files named by the manifest maps, and stickers
     * holds index.json plus one folder per pack.
     */
    private const val PREFS_DIR = "prefs"
    private const val WORKSPACE_DIR = "workspace"
    private const val ASSETS_DIR = "assets"
    private const val STICKERS_DIR = "stickers"

    /**
     * Serializes model lists into JSON text that is wrapped in JSONArray or JSONObject, and parses
     * the same text back into model classes on import.
     */
    private val gson = Gson()

    /** 导出 TA 为 zip；失败返回 null。 */
    suspend fun exportTA(context: Context, ta: TA, onStep: (String) -> Unit): File? {
        // Returns the zip under cacheDir/ta_exports, or null when any step throws; exceptions are
        // caught inside exportTaWork, so none reach the caller.
        return withContext(Dispatchers.IO) {
            exportTaWork(context, ta, onStep)
        }
    }

    /** 从 zip 导入 TA；成功返回 null，失败返回错误信息。 */
    suspend fun importTA(context: Context, zipFile: File, onStep: (String) -> Unit): String? {
        // Null means success; any other value is a localized message ready to show. onStep is
        // called from inside the IO context, so a callback that touches UI must switch threads
        // itself.
        return withContext(Dispatchers.IO) {
            importTaWork(context, onStep, zipFile)
        }
    }

    /**
     * Export a TA's data to a ZIP file.
     */
    private suspend fun exportTaWork(
        context: Context,
        ta: TA,
        onStep: (String) -> Unit
    ): File? = withContext(Dispatchers.IO) {
        try {
            // These conversation ids drive every filter below: messages, prefs keys, backgrounds,
            // stickers and circle records are exported only when they belong to one of them.
            val conversationIds = DataStore.getConversationsByTaId(context, ta.id).map { it.id }
            // Resolve workspace dir:
            //   1) use workspaceFolder if it isn't blank
            //   2) if blank, fall back to the TA's display name
            //   3) if that is blank too, use "workspace"
            val rawFolder = ta.workspaceFolder.let { if (it.isBlank()) ta.name else ta.workspaceFolder }
            // Example: a blank workspaceFolder and the name "My TA" give "My TA"; if both are
            // blank the result is "workspace". This resolved name is stored in the manifest and
            // becomes the folder name on import.
            val resolvedFolderName = rawFolder.ifBlank { "workspace" }
            // This folder is used to read the message database for image paths, to close the
            // databases, and as the root of the zipped workspace tree.
            val taDir = WorkspaceManager.getTAFolder(context, resolvedFolderName)

            // 安全閂：
            //   - 若 taFolder == solme 標準 workspaces 根目錄，絕不能遞迴 zip 進去，
            //     否则會把其他 TA 的目錄也打包進來。
            val solmeBase = File(Environment.getExternalStorageDirectory(), "Solme/workspaces")

            // True only when the folder's parent is exactly Solme/workspaces on external storage,
            // the folder is not that root itself, and its name is not blank. When false, the
            // archive carries no workspace entries at all.
            val isDirectChildOfWorkspacesRoot = taDir.parentFile?.absolutePath == solmeBase.absolutePath &&
                taDir != solmeBase &&
                taDir.name.isNotBlank()
            // Only the first 8 characters of the TA id are logged.
            SolmeLog.i(
                "TAMigration",
                "exportTA: ta=${ta.name} id=${ta.id.take(8)} " +
                    "workspaceFolder='$resolvedFolderName' dir=${taDir.absolutePath} " +
                    "isDirectChild=$isDirectChildOfWorkspacesRoot"
            )

            onStep(context.getString(R.string.ta_migration_collect_images))
            // Each collect helper returns an insertion-ordered map from an existing absolute file
            // path to a unique archive path such as chat_images/a.png. Files that no longer exist
            // are left out, so the maps list only files that can be packed.
            val imageMap = TAMigrationManager.collectImagePaths(context, taDir, conversationIds)
            val avatarMap = TAMigrationManager.collectAvatarPaths(context, ta, conversationIds)

            onStep(context.getString(R.string.ta_migration_collect_background))
            // TA backgrounds and chat backdrops are looked up per conversation id, while circle
            // backgrounds are gathered from every entry of the circle_background store, not only
            // those of this TA's conversations.
            val taBgMap = TAMigrationManager.collectTaBackgrounds(context, conversationIds)
            val chatBgMap = TAMigrationManager.collectChatBackdrops(context, conversationIds)
            val circleBgMap = TAMigrationManager.collectCircleBackground(context)

            onStep(context.getString(R.string.ta_migration_pack_stickers))
            // Union of the packs enabled in any exported conversation; the Set keeps a pack that
            // two conversations both enable only once.
            val packIds = conversationIds.flatMap { StickerConfig.getEnabledPacks(context, it) }.toSet()
            val allPacks = StickerStore.getAllPacks(context).filter { it.id in packIds }
            val allStickers = StickerStore.getStickersByPacks(context, allPacks.map { it.id })

            // Close the workspace databases before zipping
            SolmeDatabase.close(taDir)
            // Both stores are closed for this folder before zipDirectory reads it, so the database
            // files are not copied while open. The close happens even when the folder will not be
            // zipped.
            VectorSearchManager.close(taDir)

            // Created on demand; the result of mkdirs is not checked, so a failure surfaces when
            // the zip file is opened.
            val exportDir = File(context.cacheDir, "ta_exports").apply { mkdirs() }
            // The file name comes from the sanitized TA name plus the current time in
            // milliseconds, for example "a/b" gives a_b_backup_<millis>.zip.
            val zipFile = File(exportDir, "${TAMigrationManager.sanitize(ta.name)}_backup_${System.currentTimeMillis()}.zip")

            // The use block closes the stream, which writes the zip's central directory; the
            // length logged after the block therefore reflects the finished archive.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
                val manifest = JSONObject().apply {
                    // Written as the literal 1; it must stay no greater than the highest version
                    // the import side accepts.
                    put("version", 1)
                    put("taId", ta.id)
                    put("taName", ta.name)
                    // The resolved name, not the raw field, so import always receives a folder
                    // name even when the TA had none set.
                    put("workspaceFolder", resolvedFolderName)
                    put("exportTime", System.currentTimeMillis())
                    // Import uses this list to decide which per-conversation prefs files to
                    // restore and which conversations to rewrite paths for.
                    put("conversationIds", JSONArray(conversationIds))
                    // Each map becomes a JSON object: key is the absolute path on the exporting
                    // device, value is the archive path under assets/. Import relies on the keys
                    // still appearing in the restored data to find what to rewrite.
                    put("avatarMap", JSONObject(avatarMap))
                    put("imageMap", JSONObject(imageMap))
                    put("taBackgroundMap", JSONObject(taBgMap))
                    put("chatBackdropMap", JSONObject(chatBgMap))
                    put("circleBackgroundMap", JSONObject(circleBgMap))
                    put("stickerPackIds", JSONArray(packIds.toList()))
                }
                // The manifest entry is required: import stops with the invalid-backup message
                // when manifest.json is missing after unzipping.
                TAMigrationManager.writeEntry(zos, "manifest.json", manifest.toString())

                // Pack TA workspace directory
                if (taDir.exists() && isDirectChildOfWorkspacesRoot) {
                    onStep(context.getString(R.string.ta_migration_pack_workspace))
                    // Entries are written as workspace/<relative path>; import copies that
                    // extracted folder over the new workspace folder.
                    TAMigrationManager.zipDirectory(taDir, "workspace", zos)
                }

                // Pack preferences/settings
                onStep(context.getString(R.string.ta_migration_pack_prefs))
                // Entry order inside the zip does not matter to import, because unzip extracts
                // every entry before any file is read.
                TAMigrationManager.writePrefsJson(context, ta, conversationIds, zos)

                // Pack images
                val allAssets = avatarMap + imageMap + taBgMap + circleBgMap + chatBgMap
                if (allAssets.isNotEmpty()) {
                    onStep(context.getString(R.string.ta_migration_pack_assets))
                    for ((path, zipPath) in avatarMap) {
                        // copyFileToZip skips a file deleted since it was collected, so the
                        // manifest can name an entry that is absent; the restore helpers check
                        // that each source exists before copying.
                        TAMigrationManager.copyFileToZip(File(path), "assets/$zipPath", zos)
                    }
                    for ((path, zipPath) in imageMap) {
                        TAMigrationManager.copyFileToZip(File(path), "assets/$zipPath", zos)
                    }
                    for ((path, zipPath) in taBgMap) {
                        TAMigrationManager.copyFileToZip(File(path), "assets/$zipPath", zos)
                    }
                    for ((path, zipPath) in circleBgMap) {
                        TAMigrationManager.copyFileToZip(File(path), "assets/$zipPath", zos)
                    }
                    for ((path, zipPath) in chatBgMap) {
                        TAMigrationManager.copyFileToZip(File(path), "assets/$zipPath", zos)
                    }
                }

                // Pack stickers
                if (allPacks.isNotEmpty()) {
                    // Gson serializes the pack and sticker entities; import parses this same text
                    // back into the entity types.
                    val stickersIndex = JSONObject().apply {
                        put("packs", JSONArray(TAMigrationManager.gson.toJson(allPacks)))
                        put("stickers", JSONArray(TAMigrationManager.gson.toJson(allStickers)))
                    }
                    // The index is written only when at least one enabled pack exists in the
                    // sticker store.
                    TAMigrationManager.writeEntry(zos, "stickers/index.json", stickersIndex.toString())
                    for (s in allStickers) {
                        val f = File(s.filePath)
                        if (f.exists()) {
                            TAMigrationManager.copyFileToZip(f, "stickers/${s.packId}/${f.name}", zos)
                        }
                    }
                }
            }

            SolmeLog.i(
                "TAMigration",
                "exportTA done: ${zipFile.absolutePath} (${zipFile.length()} bytes)"
            )
            // Returned only after the zip stream has been closed.
            zipFile
        } catch (e: Exception) {
            // Any exception, whether from a prefs read, a database query or file I/O, becomes a
            // null result plus a log entry.
            SolmeLog.e("TAMigration", "exportTA failed", e)
            null
        }
    }

    private suspend fun importTaWork(context: Context, onStep: (String) -> Unit, zipFile: File): String? {
        // Each import gets its own folder named by the current time in milliseconds; the finally
        // block removes it on every exit, including early returns.
        val tempDir = File(context.cacheDir, "ta_imports/${System.currentTimeMillis()}")
        try {
            onStep(context.getString(R.string.ta_migration_unzip))
            tempDir.mkdirs()
            // Every entry is extracted up front; all later steps read only from tempDir.
            TAMigrationManager.unzip(zipFile, tempDir)

            val manifestFile = File(tempDir, "manifest.json")
            // An early return still runs the finally block, so the extracted files are deleted.
            if (!manifestFile.exists()) return context.getString(R.string.ta_migration_invalid_backup)

            val manifest = JSONObject(manifestFile.readText())
            // A missing version reads as 0 and is accepted; only versions above 1 are rejected,
            // with the number placed into the message.
            val version = manifest.optInt("version", 0)
            if (version > 1) return context.getString(R.string.ta_migration_version_too_high, version)

            // getString throws when taId or workspaceFolder is missing; the outer catch turns that
            // into the import-failed message carrying the exception text.
            val taId = manifest.getString("taId")
            val workspaceFolder = manifest.getString("workspaceFolder")
            // Blank ids are dropped; a missing map becomes an empty map, which turns off the
            // matching copy and rewrite steps.
            val conversationIds = TAMigrationManager.jsonArrayToStrings(manifest.optJSONArray("conversationIds"))
            val avatarMap = TAMigrationManager.jsonObjectToStringMap(manifest.optJSONObject("avatarMap"))
            val imageMap = TAMigrationManager.jsonObjectToStringMap(manifest.optJSONObject("imageMap"))
            val taBgMap = TAMigrationManager.jsonObjectToStringMap(manifest.optJSONObject("taBackgroundMap"))
            val chatBackdropMap = TAMigrationManager.jsonObjectToStringMap(manifest.optJSONObject("chatBackdropMap"))
            val circleBgMap = TAMigrationManager.jsonObjectToStringMap(manifest.optJSONObject("circleBackgroundMap"))

            onStep(context.getString(R.string.ta_migration_replace_workspace))
            // The target root is always Solme/workspaces on external storage, whatever folder the
            // exporting device used.
            val newWorkspaceRoot = File(Environment.getExternalStorageDirectory(), "Solme/workspaces")
            newWorkspaceRoot.mkdirs()
            val newWorkspace = run {
                // Only a single plain folder name is accepted. Example: "../x" fails on the '/'
                // test, "." and ".." fail directly, and "My TA" resolves to Solme/workspaces/My
                // TA.
                val isValid = workspaceFolder.isNotBlank() &&
                    workspaceFolder != "." &&
                    workspaceFolder != ".." &&
                    !workspaceFolder.contains('/') &&
                    !workspaceFolder.contains('\\')
                // This return leaves importTaWork itself, not just the run block, and reports the
                // invalid-folder message.
                if (!isValid) return context.getString(R.string.ta_migration_invalid_workspace_folder)
                val resolved = File(newWorkspaceRoot, workspaceFolder)
                // A second guard in case the name still resolves to the root itself.
                if (resolved == newWorkspaceRoot) return context.getString(R.string.ta_migration_invalid_workspace_folder)
                resolved
            }

            // An existing folder with the same name is replaced, not merged; its databases are
            // closed first so no open handle remains on files being deleted.
            if (newWorkspace.exists()) {
                SolmeDatabase.close(newWorkspace)
                VectorSearchManager.close(newWorkspace)
                newWorkspace.deleteRecursively()
            }

            val sourceWorkspace = File(tempDir, "workspace")
            if (sourceWorkspace.exists()) {
                // Places the archived workspace tree at the new location; an archive without
                // workspace entries gets an empty folder instead.
                sourceWorkspace.copyRecursively(newWorkspace, overwrite = true)
            } else {
                newWorkspace.mkdirs()
            }

            onStep(context.getString(R.string.ta_migration_restore_prefs))
            val prefsDir = File(tempDir, "prefs")
            // Each restore helper returns quietly when its file is missing, so an archive lacking
            // some prefs files still imports the rest. restoreSolmeData does not catch a JSON
            // parse error, so a malformed solme_data.json aborts the import.
            if (prefsDir.exists()) {
                TAMigrationManager.restoreSolmeData(context, File(prefsDir, "solme_data.json"))
                // Each store name is paired with the file that writePrefsJson wrote for it;
                // restored keys overwrite keys of the same name and leave other keys in place.
                TAMigrationManager.restoreTypedPrefs(context, "chat_signatures", File(prefsDir, "chat_signatures.json"))
                TAMigrationManager.restoreTypedPrefs(context, "chat_drafts", File(prefsDir, "chat_drafts.json"))
                TAMigrationManager.restoreFavorites(context, File(prefsDir, "solme_favorites.json"))
                TAMigrationManager.restoreTypedPrefs(context, "circle_scheduler", File(prefsDir, "circle_scheduler.json"))
                TAMigrationManager.restoreTypedPrefs(context, "circle_prompts", File(prefsDir, "circle_prompts.json"))
                TAMigrationManager.restoreCircleData(context, File(prefsDir, "solme_circle.json"))
                TAMigrationManager.restoreTypedPrefs(context, "app_usage_tracker", File(prefsDir, "app_usage_tracker.json"))
                TAMigrationManager.restoreTypedPrefs(context, "tool_call_history_store", File(prefsDir, "tool_call_history_store.json"))
                // Here the archive file name differs from the store name: export writes the
                // chat_settings keys to chat_settings_global.json.
                TAMigrationManager.restoreTypedPrefs(context, "chat_settings", File(prefsDir, "chat_settings_global.json"))
                TAMigrationManager.restoreTypedPrefs(context, "usage_prompt_prefs", File(prefsDir, "usage_prompt_prefs.json"))
                TAMigrationManager.restoreTypedPrefs(context, "llm_pause_state", File(prefsDir, "llm_pause_state.json"))
                TAMigrationManager.restoreTypedPrefs(context, "ta_background", File(prefsDir, "ta_background.json"))
                TAMigrationManager.restoreTypedPrefs(context, "chat_backdrop", File(prefsDir, "chat_backdrop.json"))
                TAMigrationManager.restoreTypedPrefs(context, "circle_background", File(prefsDir, "circle_background.json"))
                TAMigrationManager.restoreTypedPrefs(context, "context_token_display", File(prefsDir, "context_token_display.json"))
            TAMigrationManager.restoreTypedPrefs(context, "solme_skills", File(prefsDir, "solme_skills.json"))

                // Per-conversation stores were exported as conv_<prefix><conversation id>.json.
                // Here convId holds the whole store name, e.g. conv_tool_status_abc.json gives
                // "tool_status_abc".
                prefsDir.listFiles()?.forEach { file ->
                    if (file.name.startsWith("conv_") && file.name.endsWith(".json")) {
                        val convId = file.name.removePrefix("conv_").removeSuffix(".json")
                        val convPrefixes = listOf("tool_status_", "enabled_tools_", "chat_settings_",
                            "memory_settings_", "memory_dedup_", "diary_access_", "sticker_settings_")
                        // A file is restored only when its name equals one of the seven prefixes
                        // joined to a conversation id from the manifest; other conv_ files are
                        // ignored.
                        if (convPrefixes.any { p -> conversationIds.any { id -> convId == "$p$id" } }) {
                            TAMigrationManager.restoreTypedPrefs(context, convId, file)
                        }
                    }
                }
            }

            onStep(context.getString(R.string.ta_migration_restore_assets))
            val assetsDir = File(tempDir, "assets")
            // Assets are copied into filesDir before the paths are rewritten, so each rewritten
            // path names a file copied here whenever its archive entry existed.
            TAMigrationManager.restoreAssets(context, assetsDir, avatarMap, imageMap)
            TAMigrationManager.restoreTaBackgrounds(context, assetsDir, taBgMap)
            TAMigrationManager.restoreChatBackdrops(context, assetsDir, chatBackdropMap)
            TAMigrationManager.restoreCircleBackgrounds(context, assetsDir, circleBgMap)

            val stickersBackupDir = File(tempDir, "stickers")
            // Stickers are restored on their own; restoreStickers returns when index.json is
            // absent and logs rather than throws on failure.
            TAMigrationManager.restoreStickers(context, stickersBackupDir)

            onStep(context.getString(R.string.ta_migration_rewrite_paths))
            // The TA record saved by restoreSolmeData is read back; each avatar path that is a key
            // in avatarMap becomes filesDir/ta_avatars/<archive file name>. Example: value
            // avatars/a.png gives <filesDir>/ta_avatars/a.png.
            DataStore.getTAById(context, taId)?.let { ta ->
                DataStore.saveTA(
                    context,
                    ta.copy(
                        avatarPath = TAMigrationManager.rewritePath(context, ta.avatarPath, avatarMap),
                        avatarOriginalPath = TAMigrationManager.rewritePath(context, ta.avatarOriginalPath, avatarMap)
                    )
                )
            }

            // A value that is not a key in avatarMap, such as plain text in avatarEmoji, comes
            // back unchanged from rewritePath.
            conversationIds.forEach { conversationId ->
                DataStore.getConversationById(context, conversationId)?.let { conv ->
                    DataStore.saveConversation(
                        context,
                        conv.copy(
                            avatarEmoji = TAMigrationManager.rewritePath(context, conv.avatarEmoji, avatarMap),
                            avatarOriginalPath = TAMigrationManager.rewritePath(context, conv.avatarOriginalPath, avatarMap)
                        )
                    )
                }

                // Draft image paths are mapped through imageMap and saved back even when none of
                // them changed.
                DraftStore.getImageDraft(context, conversationId)
                    .map { TAMigrationManager.rewritePath(context, it, imageMap) }
                    .let { DraftStore.saveImageDraft(context, conversationId, it) }

                // TA 背景重写
                if (taBgMap.isNotEmpty()) {
                    // The ta_background store was already restored from the archive and is keyed
                    // by conversation id; values starting with builtin: are not files and are left
                    // untouched.
                    val bgPrefs = context.getSharedPreferences("ta_background", Context.MODE_PRIVATE)
                    val oldBg = bgPrefs.getString(conversationId, "") ?: ""
                    if (oldBg.isNotBlank() && !oldBg.startsWith("builtin:")) {
                        val newBg = TAMigrationManager.rewritePath(context, oldBg, taBgMap)
                        bgPrefs.edit().putString(conversationId, newBg).apply()
                    }
                }

                // 聊天区背景重写
                if (chatBackdropMap.isNotEmpty()) {
                    val chatBgPrefs = context.getSharedPreferences("chat_backdrop", Context.MODE_PRIVATE)
                    // A backdrop is rewritten only when the stored value is exactly one of the
                    // exported paths.
                    val oldChatBg = chatBgPrefs.getString(conversationId, null) ?: ""
                    if (oldChatBg.isNotBlank() && chatBackdropMap.containsKey(oldChatBg)) {
                        val newChatBg = TAMigrationManager.rewritePath(context, oldChatBg, chatBackdropMap)
                        chatBgPrefs.edit().putString(conversationId, newChatBg).apply()
                    }
                }
            }

            // Message image arrays in the restored workspace database are rewritten after the
            // workspace has been copied into place.
            TAMigrationManager.rewriteDbImages(context, newWorkspace, conversationIds, imageMap)

            // 圈子背景重写（保存到独立 SharedPreferences + CircleBackgroundStore 内存缓存）
            if (circleBgMap.isNotEmpty()) {
                val cbPrefs = context.getSharedPreferences("circle_background", Context.MODE_PRIVATE)
                // Every key is checked because export gathered circle backgrounds from all
                // entries; only string values that are manifest keys are rewritten.
                cbPrefs.all.forEach { (key, value) ->
                    val old = value as? String ?: return@forEach
                    if (old.isBlank() || old.startsWith("builtin:") || old !in circleBgMap) return@forEach
                    val newPath = TAMigrationManager.rewritePath(context, old, circleBgMap)
                    SolmeLog.i(
                        "TAMigration",
                        "circle bg restored key=$key '$newPath' exists=${File(newPath).exists()}"
                    )
                    // Each rewritten path is saved with its own editor and apply call.
                    cbPrefs.edit().putString(key, newPath).apply()
                    try {
                        // Example: "uri_default" strips to "default" and becomes "", while
                        // "uri_abc" gives "abc". Errors from the in-memory store are ignored so
                        // the remaining keys still get rewritten.
                        val convId = key.removePrefix("uri_").takeIf { it != "default" } ?: ""
                        CircleBackgroundStore.set(context, newPath, convId)
                    } catch (_: Exception) {}
                }
            }

            // 导入后强制缓存失效 & 数据就绪校验
            DataStore.invalidateConversationsCache()
            // Caches are cleared and listeners notified so readers load the restored data instead
            // of what they held in memory before the import.
            ToolCallHistoryStore.clearMemoryCache()
            DataChangeNotifier.notifyConversationChanged()

            // This check only logs; a TA that cannot be found afterwards does not turn the result
            // into an error.
            val importedTa = DataStore.getTAById(context, taId)
            SolmeLog.i(
                "TAMigration",
                "importTA verify: taId=$taId found=${importedTa != null} " +
                "totalTAs=${DataStore.getAllTAs(context).size} convIds=${conversationIds.size}"
            )

            // Scheduler start failures are swallowed so they cannot turn a completed import into a
            // failure.
            try { ProactiveScheduler.start(context) } catch (_: Exception) {}
            try { CircleScheduler.start(context) } catch (_: Exception) {}

            return null

        } catch (e: Exception) {
            SolmeLog.e("TAMigration", "importTA failed", e)
            // The message is formatted with the exception text, which may be null.
            return context.getString(R.string.ta_migration_import_failed, e.message)
        } finally {
            // A cleanup failure is ignored so it cannot replace the result already chosen.
            try { tempDir.deleteRecursively() } catch (_: Exception) {}
        }
    }

    // ── export helpers ──────────────────────────────────────

    private suspend fun collectImagePaths(context: Context, workspaceDir: File, convIds: List<String>): LinkedHashMap<String, String> {
        // Reads every message of each conversation from the workspace store plus its image draft;
        // putIfAbsent keeps the archive path chosen for a path's first occurrence.
        val map = LinkedHashMap<String, String>()
        val store = ConversationStore.forWorkspace(context, workspaceDir)
        for (convId in convIds) {
            try {
                // Message images are stored as a JSON array string of absolute paths; blank or
                // unparsable values yield no paths.
                store.getAllMessages(convId).forEach { msg ->
                    parseJsonArray(msg.images)?.filter { it.isNotBlank() }?.forEach { path ->
                        if (File(path).exists()) {
                            map.putIfAbsent(path, uniqueEntry(map, "chat_images", File(path)))
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure for one conversation is logged and the loop continues; that
                // conversation's draft images are still collected.
                SolmeLog.w(TAG, "collect images failed for $convId", e)
            }
            DraftStore.getImageDraft(context, convId).filter { it.isNotBlank() }.forEach { path ->
                if (File(path).exists()) {
                    map.putIfAbsent(path, uniqueEntry(map, "chat_images", File(path)))
                }
            }
        }
        return map
    }

    /**
     * Collects the TA's two avatar paths, each conversation's two avatar fields, and files in
     * conversation_avatars whose name starts with avatar_ plus the first 8 characters of the
     * conversation id.
     */
    private fun collectAvatarPaths(context: Context, ta: TA, convIds: List<String>): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        addAvatarPath(map, ta.avatarPath)
        addAvatarPath(map, ta.avatarOriginalPath)
        for (convId in convIds) {
            val conv = DataStore.getConversationById(context, convId)
            addAvatarPath(map, conv?.avatarEmoji)
            addAvatarPath(map, conv?.avatarOriginalPath)
            // The folder is listed again for each conversation; with id "12345678-x" it picks
            // files named avatar_12345678 followed by anything.
            val avatarDir = File(context.filesDir, "conversation_avatars")
            if (avatarDir.exists()) {
                avatarDir.listFiles()?.forEach { file ->
                    if (file.name.startsWith("avatar_${convId.take(8)}")) {
                        addAvatarPath(map, file.absolutePath)
                    }
                }
            }
        }
        return map
    }

    /**
     * Archive path "dir/name" for a file, unique within the map: two different files with the same
     * name would otherwise give a duplicate zip entry and fail the export. The second becomes
     * "dir/name_1.ext", and so on.
     */
    private fun uniqueEntry(map: Map<String, String>, dir: String, file: File): String {
        // The taken set is rebuilt from the map's current values on every call, so the cost grows
        // with the map's size.
        val taken = map.values.toSet()
        var candidate = "$dir/${file.name}"
        var n = 1
        // Example: with avatars/a.png taken, a second a.png from another folder becomes
        // avatars/a_1.png; if that is also taken, avatars/a_2.png.
        while (candidate in taken) {
            // A file without extension gets no dot: "readme" becomes "readme_1".
            val ext = file.extension.let { if (it.isEmpty()) "" else ".$it" }
            candidate = "$dir/${file.nameWithoutExtension}_$n$ext"
            n++
        }
        return candidate
    }

    private fun addAvatarPath(map: LinkedHashMap<String, String>, path: String?) {
        // Null, blank, a single space and paths of missing files are all skipped.
        if (!path.isNullOrBlank() && path != " " && File(path).exists()) {
            map.putIfAbsent(path, uniqueEntry(map, "avatars", File(path)))
        }
    }

    private fun collectTaBackgrounds(context: Context, convIds: List<String>): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        val prefs = context.getSharedPreferences("ta_background", Context.MODE_PRIVATE)
        for (convId in convIds) {
            val uri = prefs.getString(convId, "") ?: ""
            // Values starting with builtin: name bundled backgrounds, not files, so they are never
            // packed.
            if (uri.isNotBlank() && !uri.startsWith("builtin:") && File(uri).exists()) {
                map.putIfAbsent(uri, uniqueEntry(map, "ta_backgrounds", File(uri)))
            }
        }
        return map
    }

    private fun collectChatBackdrops(context: Context, convIds: List<String>): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        val prefs = context.getSharedPreferences("chat_backdrop", Context.MODE_PRIVATE)
        for (convId in convIds) {
            val path = prefs.getString(convId, null)
            // No builtin: test here; the exists check alone filters out values that are not file
            // paths.
            if (!path.isNullOrBlank() && File(path).exists()) {
                map.putIfAbsent(path, uniqueEntry(map, "chat_backdrops", File(path)))
            }
        }
        return map
    }

    /**
     * 收集圈子背景图片路径：导出所有条目中非 builtin 且文件存在的背景图。
     */
    private fun collectCircleBackground(context: Context): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        val prefs = context.getSharedPreferences("circle_background", Context.MODE_PRIVATE)
        // 遍历所有条目的 URI，收集文件
        for ((_, value) in prefs.all) {
            // Non-string prefs values are skipped.
            val uri = value as? String ?: continue
            if (uri.isNotBlank() && !uri.startsWith("builtin:") && File(uri).exists()) {
                map.putIfAbsent(uri, uniqueEntry(map, "circle_backgrounds", File(uri)))
            }
        }
        return map
    }

    /**
     * Always writes prefs/solme_data.json; every other store gets a file only when its filter
     * matches at least one key, because the extract helpers return null otherwise.
     */
    private fun writePrefsJson(context: Context, ta: TA, convIds: List<String>, zos: ZipOutputStream) {
        // ── solme_data.json (monolithic: ta_list, conversations, ta_group, messages, proactive/spark/scheduled) ──
        val rootJson = JSONObject()

        // ta_list — 包含单个 TA
        rootJson.put("ta_list", JSONArray().put(JSONObject(gson.toJson(ta))))

        // ta_group — 导出 TA 所属分组（若不是 default），导入端按需恢复
        if (ta.groupId != "default") {
            // The group is exported only when it is not default and still exists; import recreates
            // it only if no group with that id is present.
            DataStore.getAllTagGroups(context).find { it.id == ta.groupId }?.let {
                rootJson.put("ta_group", JSONObject(gson.toJson(it)))
            }
        }

        // conversations — 按 taId 过滤
        val allConvs = DataStore.getConversationsByTaId(context, ta.id)
        // Full conversation objects for this TA, serialized with Gson; the same conversations
        // whose ids were collected at the start of export.
        rootJson.put("conversations", JSONArray(gson.toJson(allConvs)))

        // messages
        for (convId in convIds) {
            val msgs = DataStore.getMessages(context, convId)
            // Each conversation's messages go under key messages_<id>; import writes every
            // messages_ key straight back into the solme_data store.
            rootJson.put("messages_$convId", JSONArray(gson.toJson(msgs)))
        }

        // proactive configs
        val allProactive = DataStore.getAllProactiveConfigs(context)
            .filter { it.conversationId in convIds }
        if (allProactive.isNotEmpty()) {
            // Configs are filtered to the exported conversations, and the key is omitted when none
            // match.
            rootJson.put("proactive_configs", JSONArray(gson.toJson(allProactive)))
        }

        // spark configs
        val allSpark = DataStore.getAllSparkConfigs(context)
            .filter { it.conversationId in convIds }
        if (allSpark.isNotEmpty()) {
            rootJson.put("spark_configs", JSONArray(gson.toJson(allSpark)))
        }

        // scheduled tasks
        val allScheduled = getScheduledTasks(context)
            .filter { it.conversationId in convIds }
        if (allScheduled.isNotEmpty()) {
            // Scheduled tasks are read directly from the solme_data store and filtered the same
            // way.
            rootJson.put("scheduled_tasks", JSONArray(gson.toJson(allScheduled)))
        }

        // Written after all sections are filled, as a single entry.
        writeEntry(zos, "$PREFS_DIR/solme_data.json", rootJson.toString())

        // ── chat_signatures.json (per-conv keys) ──
        extractTypedPrefs(context, "chat_signatures") { key ->
            key.startsWith("signature_") && endsWithConvId(key, convIds)
        }?.let { writeEntry(zos, "$PREFS_DIR/chat_signatures.json", it.toString()) }

        // ── chat_drafts.json (convId and convId_images) ──
        extractTypedPrefs(context, "chat_drafts") { key ->
            convIds.any { convId -> key == convId || key == "${convId}_images" }
        }?.let { writeEntry(zos, "$PREFS_DIR/chat_drafts.json", it.toString()) }

        // ── solme_favorites.json (entire array filtered) ──
        extractFavorites(context, convIds)?.let {
            // Favorites are wrapped in an object under "favorites", which is the key
            // restoreFavorites reads.
            writeEntry(zos, "$PREFS_DIR/solme_favorites.json", it.toString())
        }

        // ── circle_scheduler.json ──
        extractTypedPrefs(context, "circle_scheduler") { key ->
            convIds.any { convId -> key.endsWith("_$convId") || key == "last_circle_time_$convId" || key == "daily_count_$convId" }
        }?.let { writeEntry(zos, "$PREFS_DIR/circle_scheduler.json", it.toString()) }

        // ── circle_prompts.json ──
        extractTypedPrefs(context, "circle_prompts") { key ->
            convIds.any { convId -> key.startsWith("circle_prompt_") && key.endsWith("_$convId") }
        }?.let { writeEntry(zos, "$PREFS_DIR/circle_prompts.json", it.toString()) }

        // ── solme_circle.json (monolithic: moments, events, interactions) ──
        extractCircleData(context, convIds)?.let {
            // Written only when at least one moment belongs to an exported conversation.
            writeEntry(zos, "$PREFS_DIR/solme_circle.json", it.toString())
        }

        // ── app_usage_tracker.json ──
        extractTypedPrefs(context, "app_usage_tracker") { key ->
            convIds.any { convId ->
                key == "chat_usage_total_$convId" || key.startsWith("chat_usage_${convId}_")
            }
        }?.let { writeEntry(zos, "$PREFS_DIR/app_usage_tracker.json", it.toString()) }

        // ── tool_call_history_store.json ──
        extractTypedPrefs(context, "tool_call_history_store") { key ->
            convIds.any { convId -> key == "conv_$convId" }
        }?.let { writeEntry(zos, "$PREFS_DIR/tool_call_history_store.json", it.toString()) }

        // ── chat_settings.json (global, typing_indicator_text_$convId) ──
        extractTypedPrefs(context, "chat_settings") { key ->
            convIds.any { convId -> key == "typing_indicator_text_$convId" }
        }?.let { writeEntry(zos, "$PREFS_DIR/chat_settings_global.json", it.toString()) }

        // ── usage_prompt_prefs.json ──
        extractTypedPrefs(context, "usage_prompt_prefs") { key ->
            convIds.any { convId -> key == "usage_injection_$convId" }
        }?.let { writeEntry(zos, "$PREFS_DIR/usage_prompt_prefs.json", it.toString()) }

        // ── llm_pause_state.json (whole key filter) ──
        extractTypedPrefs(context, "llm_pause_state") { key ->
            key in convIds
        }?.let { writeEntry(zos, "$PREFS_DIR/llm_pause_state.json", it.toString()) }

        // ── ta_background.json (whole key filter) ──
        extractTypedPrefs(context, "ta_background") { key ->
            key in convIds
        }?.let { writeEntry(zos, "$PREFS_DIR/ta_background.json", it.toString()) }

        // ── chat_backdrop.json (whole key filter + suffix _$convId) ──
        extractTypedPrefs(context, "chat_backdrop") { key ->
            key in convIds || convIds.any { convId -> key.endsWith("_$convId") }
        }?.let { writeEntry(zos, "$PREFS_DIR/chat_backdrop.json", it.toString()) }

        // ── circle_background.json (uri_default + uri_$convId) ──
        extractTypedPrefs(context, "circle_background") { key ->
            key == "uri_default" || convIds.any { convId -> key == "uri_$convId" }
        }?.let { writeEntry(zos, "$PREFS_DIR/circle_background.json", it.toString()) }

        // ── context_token_display.json (tokens_$convId) ──
        extractTypedPrefs(context, "context_token_display") { key ->
            convIds.any { convId -> key == "tokens_$convId" }
        }?.let { writeEntry(zos, "$PREFS_DIR/context_token_display.json", it.toString()) }

        // ── solme_skills.json (enabled_skills_$convId) ──
        extractTypedPrefs(context, "solme_skills") { key ->
            convIds.any { convId -> key == "enabled_skills_$convId" }
        }?.let { writeEntry(zos, "$PREFS_DIR/solme_skills.json", it.toString()) }

        // ── conv_{prefix}{id} series ──
        for (convId in convIds) {
            // Seven stores per conversation, each named <prefix><conversation id>, are exported
            // whole; e.g. tool_status_abc becomes prefs/conv_tool_status_abc.json. Import checks
            // against the same prefix list.
            val prefixes = listOf("tool_status_", "enabled_tools_", "chat_settings_",
                "memory_settings_", "memory_dedup_", "diary_access_", "sticker_settings_")
            for (prefix in prefixes) {
                val fileName = "${prefix}${convId}"
                extractWholePrefs(context, fileName)?.let { json ->
                    writeEntry(zos, "$PREFS_DIR/conv_${fileName}.json", json.toString())
                }
            }
        }
    }

    private fun endsWithConvId(key: String, convIds: List<String>): Boolean {
        // Matches an id exactly or as a suffix after an underscore; e.g. key signature_abc matches
        // conversation id abc.
        return convIds.any { key == it || key.endsWith("_$it") }
    }

    /**
     * Copies only the keys the filter accepts, wrapping each value with its type tag; null values
     * are skipped.
     */
    private fun extractTypedPrefs(context: Context, prefName: String, filter: (String) -> Boolean): JSONObject? {
        val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val result = JSONObject()
        val all = prefs.all
        for ((key, rawValue) in all) {
            if (filter(key) && rawValue != null) {
                result.put(key, typedJson(rawValue))
            }
        }
        // Null tells the caller to write no file for this store.
        return if (result.length() == 0) null else result
    }

    /**
     * Copies every key of the store; a store with no keys gives null, so no file is written.
     */
    private fun extractWholePrefs(context: Context, prefName: String): JSONObject? {
        val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val all = prefs.all
        if (all.isEmpty()) return null
        val result = JSONObject()
        for ((key, rawValue) in all) {
            if (rawValue != null) {
                result.put(key, typedJson(rawValue))
            }
        }
        return result
    }

    /**
     * Wraps a value as {"t": tag, "v": value} so restoreTypedPrefs can call the matching put
     * method. Example: Int 3 gives {"t":"i","v":3}, restored with putInt. Floats are stored as
     * doubles and narrowed back on import; set elements and any other type are stored as strings.
     */
    private fun typedJson(v: Any): JSONObject {
        val obj = JSONObject()
        when (v) {
            is String -> { obj.put("t", "s"); obj.put("v", v) }
            is Int -> { obj.put("t", "i"); obj.put("v", v) }
            is Long -> { obj.put("t", "l"); obj.put("v", v) }
            is Boolean -> { obj.put("t", "b"); obj.put("v", v) }
            is Float -> { obj.put("t", "f"); obj.put("v", v.toDouble()) }
            is Set<*> -> {
                obj.put("t", "ss")
                obj.put("v", JSONArray(v.map { it.toString() }))
            }
            else -> { obj.put("t", "s"); obj.put("v", v.toString()) }
        }
        return obj
    }

    private fun extractFavorites(context: Context, convIds: List<String>): JSONObject? {
        // Only favorites whose conversation is exported; none gives null and no file.
        val favs = FavoriteStore.getAll(context).filter { it.conversationId in convIds }
        if (favs.isEmpty()) return null
        val obj = JSONObject()
        obj.put("favorites", JSONArray(gson.toJson(favs)))
        return obj
    }

    /**
     * 提取与指定会话列表相关的 Moment、CircleEvent 与 CircleInteraction 记录。
     * - moments: 只导出 conversationId 在 convIds 中的记录
     * - recentEvents: 只导出 momentId 属于已导出 moment 的事件
     * - interactions: 只导出 conversationId 在 convIds 中的互动记录
     */
    private fun extractCircleData(context: Context, convIds: List<String>): JSONObject? {
        val obj = JSONObject()
        // Without a matching moment the whole section is skipped, so events and interactions are
        // not exported either.
        val allMoments = CircleStore.getAllMoments(context).filter { it.conversationId in convIds }
        if (allMoments.isEmpty()) return null
        obj.put("moments", JSONArray(gson.toJson(allMoments)))
        val momentIds = allMoments.map { it.id }.toSet()
        // Events are kept only when they point at one of the exported moments.
        val allEvents = CircleStore.getRecentEvents(context).filter { it.momentId in momentIds }
        if (allEvents.isNotEmpty()) {
            obj.put("recent_events", JSONArray(gson.toJson(allEvents)))
        }
        // Interactions are filtered by conversation, independently of moments.
        val allInteractions = CircleStore.getInteractions(context).filter { it.conversationId in convIds }
        if (allInteractions.isNotEmpty()) {
            obj.put("circle_interactions", JSONArray(gson.toJson(allInteractions)))
        }
        return obj
    }

    private fun getScheduledTasks(context: Context): List<com.renveren.solme.agent.tools.ScheduledTask> {
        val prefs = context.getSharedPreferences("solme_data", Context.MODE_PRIVATE)
        // A missing key gives an empty list; unparsable JSON is caught below and also gives an
        // empty list, so export continues without tasks.
        val json = prefs.getString("scheduled_tasks", null) ?: return emptyList()
        return try {
            val type = object : com.google.gson.reflect.TypeToken<List<com.renveren.solme.agent.tools.ScheduledTask>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    // ── import helpers ──────────────────────────────────────

    private fun restoreSolmeData(context: Context, file: File) {
        if (!file.exists()) return
        // Reading and parsing are not guarded here, so a malformed file throws to importTaWork.
        val root = JSONObject(file.readText())

        // ta_group — 恢复 TA 所属分组，避免导入后 ta.groupId 指向不存在的分组
        root.optJSONObject("ta_group")?.let { groupJson ->
            try {
                // The group is recreated from its id, name and sortOrder only when no group with
                // that id exists; a blank name falls back to a default label.
                val groupId = groupJson.optString("id").takeIf { it.isNotBlank() }
                if (groupId != null && DataStore.getAllTagGroups(context).none { it.id == groupId }) {
                    val name = groupJson.optString("name").takeIf { it.isNotBlank() } ?: "导入分组"
                    val sortOrder = groupJson.optInt("sortOrder", 0)
                    DataStore.saveTagGroup(context, com.renveren.solme.data.model.TagGroup(groupId, name, sortOrder))
                    SolmeLog.i(TAG, "restoreSolmeData: ta_group restored '$groupId'")
                }
            } catch (e: Exception) { SolmeLog.w(TAG, "restore ta_group failed", e) }
        }

        // ta_list
        root.optJSONArray("ta_list")?.let { arr ->
            for (i in 0 until arr.length()) {
                try {
                    val obj = arr.getJSONObject(i)
                    // Entries without an id are skipped; continue moves on to the next array
                    // element.
                    val taId = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
                    // groupId 若指向不存在的分组 → fallback 到 default
                    var groupId = obj.optString("groupId").takeIf { it.isNotBlank() } ?: "default"
                    // Runs after the group restore above, so a group exported with this TA
                    // normally exists by now; otherwise the TA is placed in default.
                    if (groupId != "default" && DataStore.getAllTagGroups(context).none { it.id == groupId }) {
                        SolmeLog.w(TAG, "restore ta: group '$groupId' missing, fallback to default")
                        groupId = "default"
                    }
                    // The TA is rebuilt field by field from the JSON instead of through Gson; any
                    // TA property not named here takes its constructor default, and a missing
                    // createdAt becomes the current time.
                    DataStore.saveTA(context, TA(
                        id = taId,
                        name = obj.optString("name").takeIf { it.isNotBlank() } ?: "TA",
                        avatarPath = obj.optString("avatarPath", ""),
                        groupId = groupId,
                        workspaceFolder = obj.optString("workspaceFolder", ""),
                        apiConfigId = obj.optString("apiConfigId", ""),
                        createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                        avatarOriginalPath = obj.optString("avatarOriginalPath", ""),
                        hiddenInMessages = obj.optBoolean("hiddenInMessages", false),
                        disabled = obj.optBoolean("disabled", false),
                    ))
                } catch (e: Exception) { SolmeLog.w(TAG, "restore ta failed", e) }
            }
            SolmeLog.i(TAG, "restoreSolmeData: ta_list restored ${arr.length()} entries")
        }

        // conversations — 为可能为 null 的字段补默认值后保存
        root.optJSONArray("conversations")?.let { arr ->
            for (i in 0 until arr.length()) {
                try {
                    // Gson can leave Kotlin non-null properties null when a field is absent, so
                    // the copy fills those fields with defaults before saving.
                    val conv = gson.fromJson(arr.getJSONObject(i).toString(), Conversation::class.java)
                    val fixed = conv.copy(
                        title = conv.title ?: context.getString(R.string.chat_new),
                        apiConfigId = conv.apiConfigId ?: "",
                        avatarEmoji = conv.avatarEmoji ?: "",
                        taId = conv.taId ?: "",
                        lastMessage = conv.lastMessage ?: "",
                        avatarOriginalPath = conv.avatarOriginalPath ?: "",
                    )
                    DataStore.saveConversation(context, fixed)
                } catch (e: Exception) { SolmeLog.w(TAG, "restore conv failed", e) }
            }
        }

        // messages_* — 直接写入 SharedPreferences
        val prefs = context.getSharedPreferences("solme_data", Context.MODE_PRIVATE)
        // Message arrays are written verbatim over keys of the same name; other keys in the store
        // are untouched, and apply writes asynchronously.
        prefs.edit().apply {
            for (key in root.keys()) {
                if (key.startsWith("messages_")) {
                    putString(key, root.getJSONArray(key).toString())
                }
            }
            apply()
        }

        // proactive configs
        root.optJSONArray("proactive_configs")?.let { arr ->
            for (i in 0 until arr.length()) {
                try {
                    // Each config is parsed and saved on its own, so one bad entry is logged and
                    // skipped without affecting the rest.
                    DataStore.saveProactiveConfig(context, gson.fromJson(arr.getJSONObject(i).toString(), com.renveren.solme.data.model.ProactiveConfig::class.java))
                } catch (e: Exception) { SolmeLog.w(TAG, "restore proactive failed", e) }
            }
        }

        // spark configs
        root.optJSONArray("spark_configs")?.let { arr ->
            for (i in 0 until arr.length()) {
                try {
                    DataStore.saveSparkConfig(context, gson.fromJson(arr.getJSONObject(i).toString(), com.renveren.solme.data.model.SparkConfig::class.java))
                } catch (e: Exception) { SolmeLog.w(TAG, "restore spark failed", e) }
            }
        }

        // scheduled tasks — 按 id 覆盖已有任务，无法解析的条目跳过
        root.optJSONArray("scheduled_tasks")?.let { arr ->
            try {
                val type = object : com.google.gson.reflect.TypeToken<List<com.renveren.solme.agent.tools.ScheduledTask>>() {}.type
                val entries = mutableListOf<com.renveren.solme.agent.tools.ScheduledTask>()
                for (i in 0 until arr.length()) {
                    // Imported entries that fail to parse are dropped silently.
                    runCatching { gson.fromJson(arr.getJSONObject(i).toString(), com.renveren.solme.agent.tools.ScheduledTask::class.java) }.getOrNull()?.let { entries.add(it) }
                }
                val existing = prefs.getString("scheduled_tasks", null)?.let {
                    try { gson.fromJson<List<com.renveren.solme.agent.tools.ScheduledTask>>(it, type)?.toMutableList() } catch (_: Exception) { null }
                } ?: mutableListOf()
                // Merge by id: a task with the same id is replaced and new ones are appended.
                // Example: existing [A, B] with imported [B', C] gives [A, B', C]. Existing JSON
                // that cannot be parsed counts as an empty list.
                for (e in entries) { existing.removeAll { it.id == e.id }; existing.add(e) }
                prefs.edit().putString("scheduled_tasks", gson.toJson(existing)).apply()
            } catch (e: Exception) { SolmeLog.w(TAG, "restore scheduled failed", e) }
        }
    }

    /**
     * Keys from the file overwrite keys of the same name and other keys stay. A key whose value
     * fails to read is logged and skipped; an unknown type tag writes nothing.
     */
    private fun restoreTypedPrefs(context: Context, prefName: String, file: File) {
        if (!file.exists()) return
        try {
            val json = JSONObject(file.readText())
            val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            prefs.edit().apply {
                for (key in json.keys()) {
                    try {
                        val entry = json.getJSONObject(key)
                        val t = entry.getString("t") ?: continue
                        when (t) {
                            "s" -> putString(key, entry.getString("v"))
                            "i" -> putInt(key, entry.getInt("v"))
                            "l" -> putLong(key, entry.getLong("v"))
                            "f" -> putFloat(key, entry.getDouble("v").toFloat())
                            "b" -> putBoolean(key, entry.getBoolean("v"))
                            "ss" -> {
                                // The JSON array is turned back into a string set, so duplicate
                                // strings collapse into one.
                                val arr = entry.getJSONArray("v")
                                val set = (0 until arr.length()).map { arr.getString(it) }.toSet()
                                putStringSet(key, set)
                            }
                        }
                    } catch (e: Exception) {
                        SolmeLog.w(TAG, "restore key $key failed in $prefName", e)
                    }
                }
                // All keys are committed together with one apply after the loop.
                apply()
            }
        } catch (e: Exception) {
            SolmeLog.w(TAG, "restoreTypedPrefs failed: $prefName", e)
        }
    }

    private fun restoreFavorites(context: Context, file: File) {
        if (!file.exists()) return
        try {
            val json = JSONObject(file.readText())
            json.optJSONArray("favorites")?.let { arr ->
                val favs = mutableListOf<com.renveren.solme.data.model.Favorite>()
                for (i in 0 until arr.length()) {
                    runCatching { gson.fromJson(arr.getJSONObject(i).toString(), com.renveren.solme.data.model.Favorite::class.java) }.getOrNull()?.let { favs.add(it) }
                }
                // 逐条写入，去重（ID 相同则跳过）
                val existing = FavoriteStore.getAll(context)
                // The current favorites are read once before the loop; an imported favorite whose
                // id already exists is skipped.
                for (f in favs) {
                    if (existing.none { it.id == f.id }) {
                        FavoriteStore.add(context, f)
                    }
                }
            }
        } catch (e: Exception) { SolmeLog.w(TAG, "restoreFavorites failed", e) }
    }

    /**
     * 恢复 Moment、CircleEvent 与 CircleInteraction 记录，逐条合并。
     */
    private fun restoreCircleData(context: Context, file: File) {
        if (!file.exists()) return
        try {
            val json = JSONObject(file.readText())

            // Moments — 逐条导入
            json.optJSONArray("moments")?.let { arr ->
                for (i in 0 until arr.length()) {
                    try {
                        val m = gson.fromJson(arr.getJSONObject(i).toString(), com.renveren.solme.data.model.Moment::class.java)
                        // Each moment is handed to CircleStore.importMoment one at a time; a
                        // failure on one is logged and the rest continue.
                        CircleStore.importMoment(context, m)
                    } catch (e: Exception) { SolmeLog.w(TAG, "restore moment failed", e) }
                }
            }

            // Events — 逐条合并，跳过已存在 (type + momentId + actorId + timestamp)
            json.optJSONArray("recent_events")?.let { arr ->
                val existing = CircleStore.getRecentEvents(context).toMutableList()
                for (i in 0 until arr.length()) {
                    try {
                        val e = gson.fromJson(arr.getJSONObject(i).toString(), com.renveren.solme.data.model.CircleEvent::class.java)
                        // An event counts as already present when type, momentId, actorId and
                        // timestamp all match; the merged list is then saved in one call.
                        val isDuplicate = existing.any {
                            it.type == e.type && it.momentId == e.momentId
                                && it.actorId == e.actorId && it.timestamp == e.timestamp
                        }
                        if (!isDuplicate) existing.add(e)
                    } catch (e: Exception) { SolmeLog.w(TAG, "restore event failed", e) }
                }
                // The whole merged list, existing events plus new ones, is saved after the loop.
                CircleDbMigration.saveLegacyEvents(context, existing)
            }

            // Interactions — 逐条导入，之后裁剪
            json.optJSONArray("circle_interactions")?.let { arr ->
                for (i in 0 until arr.length()) {
                    try {
                        val ix = gson.fromJson(arr.getJSONObject(i).toString(), com.renveren.solme.data.model.CircleInteraction::class.java)
                        CircleStore.importInteraction(context, ix)
                    } catch (e: Exception) { SolmeLog.w(TAG, "restore interaction failed", e) }
                }
                // Trimming runs once, after all interactions have been imported.
                CircleStore.trimInteractions(context)
            }

            // 通知圈子数据已变化
            com.renveren.solme.data.local.DataChangeNotifier.notifyCircleUnreadChanged()
            // Both notifications fire even when some entries failed to restore.
            com.renveren.solme.data.local.DataChangeNotifier.notifyCircleInteractionsChanged()
        } catch (e: Exception) { SolmeLog.w(TAG, "restoreCircleData failed", e) }
    }

    /**
     * Avatars go into filesDir/ta_avatars and chat images straight into filesDir, each under its
     * archive file name, which is the same location rewritePath computes. Files with the same name
     * are overwritten.
     */
    private fun restoreAssets(context: Context, assetsDir: File, avatarMap: Map<String, String>, imageMap: Map<String, String>) {
        if (!assetsDir.exists()) return
        val avatarDir = File(context.filesDir, "ta_avatars")
        avatarDir.mkdirs()
        avatarMap.values.forEach { relativePath ->
            val src = File(assetsDir, relativePath)
            if (src.exists()) {
                src.copyTo(File(avatarDir, src.name), overwrite = true)
            }
        }
        imageMap.values.forEach { relativePath ->
            val src = File(assetsDir, relativePath)
            if (src.exists()) {
                src.copyTo(File(context.filesDir, src.name), overwrite = true)
            }
        }
    }

    /**
     * Backgrounds go into filesDir/ta_backgrounds under their archive file name, overwriting files
     * of the same name.
     */
    private fun restoreTaBackgrounds(context: Context, assetsDir: File, taBgMap: Map<String, String>) {
        if (!assetsDir.exists()) return
        val bgDir = File(context.filesDir, "ta_backgrounds")
        bgDir.mkdirs()
        taBgMap.values.forEach { relativePath ->
            val src = File(assetsDir, relativePath)
            if (src.exists()) {
                src.copyTo(File(bgDir, src.name), overwrite = true)
            }
        }
    }

    /**
     * Same pattern for chat backdrops in filesDir/chat_backdrops; missing sources are skipped.
     */
    private fun restoreChatBackdrops(context: Context, assetsDir: File, chatBackdropMap: Map<String, String>) {
        if (!assetsDir.exists()) return
        val dir = File(context.filesDir, "chat_backdrops")
        dir.mkdirs()
        chatBackdropMap.values.forEach { relativePath ->
            val src = File(assetsDir, relativePath)
            if (src.exists()) src.copyTo(File(dir, src.name), overwrite = true)
        }
    }

    /**
     * Same pattern for circle backgrounds in filesDir/circle_backgrounds.
     */
    private fun restoreCircleBackgrounds(context: Context, assetsDir: File, circleBgMap: Map<String, String>) {
        if (!assetsDir.exists()) return
        val dir = File(context.filesDir, "circle_backgrounds")
        dir.mkdirs()
        circleBgMap.values.forEach { relativePath ->
            val src = File(assetsDir, relativePath)
            if (src.exists()) src.copyTo(File(dir, src.name), overwrite = true)
        }
    }

    /**
     * Pack rows are upserted with their exported ids, then each sticker's file is looked up under
     * stickers/<packId>/<last segment of its exported filePath> and copied into the local stickers
     * root.
     */
    private fun restoreStickers(context: Context, stickersDir: File) {
        val indexFile = File(stickersDir, "index.json")
        if (!indexFile.exists()) return
        try {
            val json = org.json.JSONObject(indexFile.readText())
            val db = com.renveren.solme.data.local.sticker.StickerDb.get(context)
            val pdao = db.packDao()
            val sdao = db.stickerDao()
            val packs = gson.fromJson<List<com.renveren.solme.data.local.sticker.StickerPackEntity>>(
                json.getJSONArray("packs").toString(),
                object : com.google.gson.reflect.TypeToken<List<com.renveren.solme.data.local.sticker.StickerPackEntity>>() {}.type
            ) ?: emptyList()
            val rawStickers = gson.fromJson<List<com.renveren.solme.data.local.sticker.StickerEntity>>(
                json.getJSONArray("stickers").toString(),
                object : com.google.gson.reflect.TypeToken<List<com.renveren.solme.data.local.sticker.StickerEntity>>() {}.type
            ) ?: emptyList()
            val stickersRoot = com.renveren.solme.data.local.sticker.StickerDb.stickersRootDir()
            // 先恢复 pack 行（保持导出端的 packId 以维持引用一致性）
            packs.forEach { pdao.upsert(it) }
            // 修正 filePath 到导入端 stickersRootDir，并迁移文件（保持 packId 不变）
            val stickersBase = File(stickersRoot, ".").canonicalFile
            // Canonical forms of both bases are used by the containment checks below.
            val importBase = stickersDir.canonicalFile
            val rebound = rawStickers.map { st ->
                val uuid = st.filePath.substringAfterLast('/')
                val srcFile = File(stickersDir, "${st.packId}/$uuid")
                val destDir = File(stickersRoot, st.packId)
                val destFile = File(destDir, uuid)
                // Example: packId p1 and filePath /x/p1/u.png give source
                // <import>/stickers/p1/u.png and destination <root>/p1/u.png. The copy happens
                // only when the destination stays inside the stickers root and the source inside
                // the import folder and exists; otherwise the old filePath is kept.
                val destInside = isInsideDir(stickersBase, destFile)
                if (destInside) destDir.mkdirs()
                val finalPath = if (destInside && isInsideDir(importBase, srcFile) && srcFile.exists()) {
                    srcFile.copyTo(destFile, overwrite = true)
                    destFile.absolutePath
                } else {
                    st.filePath
                }
                st.copy(filePath = finalPath)
            }
            // All sticker rows are upserted in one call after the files have been copied.
            sdao.upsertAll(rebound)
            SolmeLog.i(TAG, "restoreStickers: ${packs.size} packs, ${rebound.size} stickers")
        } catch (e: Exception) {
            SolmeLog.w(TAG, "restoreStickers failed", e)
        }
    }

    private fun isInsideDir(base: File, file: File): Boolean {
        // True when the file's canonical path begins with the base path plus a separator, so the
        // base folder itself does not count as inside.
        return file.canonicalPath.startsWith(base.path + File.separator)
    }

    /**
     * Looks the old path up exactly; the archive prefix picks the folder and the last path segment
     * the file name. Example: chat_images/a_1.png gives <filesDir>/a_1.png; any other prefix, such
     * as avatars/, maps into ta_avatars.
     */
    private fun rewritePath(context: Context, oldPath: String, map: Map<String, String>): String {
        if (oldPath.isBlank() || oldPath == " ") return oldPath
        val relativePath = map[oldPath] ?: return oldPath
        val fileName = relativePath.substringAfterLast('/')
        val dir = when {
            relativePath.startsWith("chat_images/") -> context.filesDir
            relativePath.startsWith("ta_backgrounds/") -> File(context.filesDir, "ta_backgrounds")
            relativePath.startsWith("circle_backgrounds/") -> File(context.filesDir, "circle_backgrounds")
            relativePath.startsWith("chat_backdrops/") -> File(context.filesDir, "chat_backdrops")
            else -> File(context.filesDir, "ta_avatars")
        }
        return File(dir, fileName).absolutePath
    }

    private suspend fun rewriteDbImages(context: Context, workspaceDir: File, convIds: List<String>, imageMap: Map<String, String>) {
        // Nothing to do when no chat images were exported.
        if (imageMap.isEmpty()) return
        val store = ConversationStore.forWorkspace(context, workspaceDir)
        for (convId in convIds) {
            try {
                store.getAllMessages(convId).forEach { msg ->
                    val arr = parseJsonArray(msg.images) ?: return@forEach
                    val rewritten = arr.map { rewritePath(context, it, imageMap) }
                    // Lists compare element by element, so only messages whose paths actually
                    // changed are written back.
                    if (rewritten != arr) {
                        store.updateMessageImages(msg.id, JSONArray(rewritten).toString())
                    }
                }
            } catch (e: Exception) {
                SolmeLog.w(TAG, "rewriteDbImages failed for $convId", e)
            }
        }
    }

    private fun sanitize(name: String): String {
        // Replaces characters not allowed in file names with underscores, keeps at most 40
        // characters and falls back to "ta" when blank. Example: "a:b/c" becomes "a_b_c".
        return name.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(40).ifBlank { "ta" }
    }

    private fun parseJsonArray(json: String?): List<String>? {
        if (json.isNullOrBlank()) return null
        // Returns null for blank or non-array input; callers treat null as having no images.
        return try { JSONArray(json).let { arr -> (0 until arr.length()).map { arr.getString(it) } } } catch (_: Exception) { null }
    }

    private fun jsonArrayToStrings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        // A missing array gives an empty list, and blank entries are dropped.
        return (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }
    }

    private fun jsonObjectToStringMap(obj: JSONObject?): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        if (obj == null) return map
        for (key in obj.keys()) {
            // Every value is read as a string, keeping the manifest's key order.
            map[key] = obj.getString(key)
        }
        return map
    }

    private fun writeEntry(zos: ZipOutputStream, path: String, content: String) {
        // The whole content is written as one UTF-8 entry and closed, so the next entry can start.
        zos.putNextEntry(ZipEntry(path))
        zos.write(content.toByteArray(Charsets.UTF_8))
        zos.closeEntry()
    }

    private fun zipDirectory(dir: File, basePath: String, zos: ZipOutputStream) {
        // walkTopDown visits the folder itself first, which produces the bare "workspace/" entry.
        // Backslashes become '/', e.g. db\a.db gives workspace/db/a.db.
        dir.walkTopDown().forEach { file ->
            val relative = file.relativeTo(dir).path.replace('\\', '/')
            val entryPath = if (relative.isEmpty()) "$basePath/" else "$basePath/$relative"
            if (file.isDirectory) {
                // Folder entries must end with '/' to be read back as folders.
                zos.putNextEntry(ZipEntry(if (!entryPath.endsWith("/")) "$entryPath/" else entryPath))
                zos.closeEntry()
            } else {
                copyFileToZip(file, entryPath, zos)
            }
        }
    }

    private fun copyFileToZip(file: File, path: String, zos: ZipOutputStream) {
        // Missing paths and anything that is not a regular file are skipped without creating an
        // entry.
        if (!file.exists() || !file.isFile) return
        zos.putNextEntry(ZipEntry(path))
        // Streams the file's bytes into the current entry; the input is closed afterwards, the zip
        // stream stays open.
        file.inputStream().use { input -> input.copyTo(zos) }
        zos.closeEntry()
    }

    private fun unzip(zipFile: File, destDir: File) {
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
            var entry: ZipEntry? = zis.nextEntry
            while (entry != null) {
                // Backslashes are turned into '/' before the check, e.g. "a\b.txt" becomes
                // "a/b.txt".
                val safePath = entry.name.replace('\\', '/')
                // 含 ".." 的条目跳过，防止写出目标目录
                if (".." !in safePath) {
                    val outFile = File(destDir, safePath)
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        // Parent folders are created because file entries can appear before, or
                        // without, their folder entries.
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { zis.copyTo(it) }
                    }
                }
                // Closes the current entry before reading the next; the loop ends when nextEntry
                // returns null.
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }
}
