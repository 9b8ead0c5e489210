package com.renveren.solme.data.migration

import android.content.Context
import android.os.Environment
import com.renveren.solme.R
import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.data.circle.CircleScheduler
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.DraftStore
import com.renveren.solme.data.local.memory.SolmeDatabase
import com.renveren.solme.data.local.memory.search.VectorSearchManager
import com.renveren.solme.data.proactive.ProactiveScheduler
import com.renveren.solme.ui.circle.CircleBackgroundStore
import com.renveren.solme.util.SolmeLog
import java.io.File
import org.json.JSONObject

/**
 * Returns null on success and a localized error message on failure. Any exception, including a
 * JSONException when "taId" or "workspaceFolder" is absent, becomes the import-failed message. The
 * temp extraction folder is always deleted in finally.
 */
internal suspend fun importTA(context: Context, onStep: (String) -> Unit, zipFile: File): String? {
    val tempDir = File(context.cacheDir, "ta_imports/${System.currentTimeMillis()}")
    try {
        onStep(context.getString(R.string.ta_migration_unzip))
        // The folder name uses the current millisecond, so separate imports extract into separate
        // folders.
        tempDir.mkdirs()
        TAMigrationManager.unzip(zipFile, tempDir)

        val manifestFile = File(tempDir, "manifest.json")
        if (!manifestFile.exists()) return context.getString(R.string.ta_migration_invalid_backup)

        val manifest = JSONObject(manifestFile.readText())
        val version = manifest.optInt("version", 0)
        // A missing version reads as 0 and is accepted. Only backups newer than version 1 are
        // refused.
        if (version > 1) return context.getString(R.string.ta_migration_version_too_high, version)

        val taId = manifest.getString("taId")
        val workspaceFolder = manifest.getString("workspaceFolder")
        val conversationIds = TAMigrationManager.jsonArrayToStrings(manifest.optJSONArray("conversationIds"))
        val avatarMap = TAMigrationManager.jsonObjectToStringMap(manifest.optJSONObject("avatarMap"))
        val imageMap = TAMigrationManager.jsonObjectToStringMap(manifest.optJSONObject("imageMap"))
        val taBgMap = TAMigrationManager.jsonObjectToStringMap(manifest.optJSONObject("taBackgroundMap"))
        val chatBackdropMap = TAMigrationManager.jsonObjectToStringMap(manifest.optJSONObject("chatBackdropMap"))
        val circleBgMap = TAMigrationManager.jsonObjectToStringMap(manifest.optJSONObject("circleBackgroundMap"))

        onStep(context.getString(R.string.ta_migration_replace_workspace))
        val newWorkspaceRoot = File(Environment.getExternalStorageDirectory(), "Solme/workspaces")
        newWorkspaceRoot.mkdirs()
        val newWorkspace = run {
            // Only a single plain folder name is accepted. Blank names, "." and "..", and any '/'
            // or '\' are rejected, so the workspace resolves exactly one level below the
            // workspaces root and never escapes it.
            val isValid = workspaceFolder.isNotBlank() &&
                workspaceFolder != "." &&
                workspaceFolder != ".." &&
                !workspaceFolder.contains('/') &&
                !workspaceFolder.contains('\\')
            if (!isValid) return context.getString(R.string.ta_migration_invalid_workspace_folder)
            val resolved = File(newWorkspaceRoot, workspaceFolder)
            if (resolved == newWorkspaceRoot) return context.getString(R.string.ta_migration_invalid_workspace_folder)
            resolved
        }

        // Database and vector search are closed for this workspace before it is deleted, so the
        // delete does not remove files those handles still use.
        if (newWorkspace.exists()) {
            SolmeDatabase.close(newWorkspace)
            VectorSearchManager.close(newWorkspace)
            newWorkspace.deleteRecursively()
        }

        val sourceWorkspace = File(tempDir, "workspace")
        if (sourceWorkspace.exists()) {
            sourceWorkspace.copyRecursively(newWorkspace, overwrite = true)
        } else {
            newWorkspace.mkdirs()
        }

        onStep(context.getString(R.string.ta_migration_restore_prefs))
        val prefsDir = File(tempDir, "prefs")
        if (prefsDir.exists()) {
            TAMigrationManager.restoreSolmeData(context, File(prefsDir, "solme_data.json"))
            TAMigrationManager.restoreTypedPrefs(context, "chat_signatures", File(prefsDir, "chat_signatures.json"))
            TAMigrationManager.restoreTypedPrefs(context, "chat_drafts", File(prefsDir, "chat_drafts.json"))
            TAMigrationManager.restoreFavorites(context, File(prefsDir, "solme_favorites.json"))
            TAMigrationManager.restoreTypedPrefs(context, "circle_scheduler", File(prefsDir, "circle_scheduler.json"))
            TAMigrationManager.restoreTypedPrefs(context, "circle_prompts", File(prefsDir, "circle_prompts.json"))
            TAMigrationManager.restoreCircleData(context, File(prefsDir, "solme_circle.json"))
            TAMigrationManager.restoreTypedPrefs(context, "app_usage_tracker", File(prefsDir, "app_usage_tracker.json"))
            TAMigrationManager.restoreTypedPrefs(context, "tool_call_history_store", File(prefsDir, "tool_call_history_store.json"))
            TAMigrationManager.restoreTypedPrefs(context, "chat_settings", File(prefsDir, "chat_settings_global.json"))
            TAMigrationManager.restoreTypedPrefs(context, "usage_prompt_prefs", File(prefsDir, "usage_prompt_prefs.json"))
            TAMigrationManager.restoreTypedPrefs(context, "llm_pause_state", File(prefsDir, "llm_pause_state.json"))
            TAMigrationManager.restoreTypedPrefs(context, "ta_background", File(prefsDir, "ta_background.json"))
            TAMigrationManager.restoreTypedPrefs(context, "chat_backdrop", File(prefsDir, "chat_backdrop.json"))
            TAMigrationManager.restoreTypedPrefs(context, "circle_background", File(prefsDir, "circle_background.json"))
            TAMigrationManager.restoreTypedPrefs(context, "context_token_display", File(prefsDir, "context_token_display.json"))

            // Per-conversation prefs are stored as conv_<id>.json and restored into a prefs file
            // named by the id alone. For example, conv_abc.json restores into "abc".
            prefsDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("conv_") && file.name.endsWith(".json")) {
                    val convId = file.name.removePrefix("conv_").removeSuffix(".json")
                    TAMigrationManager.restoreTypedPrefs(context, convId, file)
                }
            }
        }

        onStep(context.getString(R.string.ta_migration_restore_assets))
        val assetsDir = File(tempDir, "assets")
        TAMigrationManager.restoreAssets(context, assetsDir, avatarMap, imageMap)
        TAMigrationManager.restoreTaBackgrounds(context, assetsDir, taBgMap)
        TAMigrationManager.restoreChatBackdrops(context, assetsDir, chatBackdropMap)
        TAMigrationManager.restoreCircleBackgrounds(context, assetsDir, circleBgMap)

        val stickersBackupDir = File(tempDir, "stickers")
        TAMigrationManager.restoreStickers(context, stickersBackupDir)

        onStep(context.getString(R.string.ta_migration_rewrite_paths))
        // Paths are rewritten only after the prefs and assets have been restored. The TA and
        // conversation records read here come from the restored solme_data.
        DataStore.getTAById(context, taId)?.let { ta ->
            DataStore.saveTA(
                context,
                ta.copy(
                    avatarPath = TAMigrationManager.rewritePath(context, ta.avatarPath, avatarMap),
                    avatarOriginalPath = TAMigrationManager.rewritePath(context, ta.avatarOriginalPath, avatarMap)
                )
            )
        }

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

            DraftStore.getImageDraft(context, conversationId)
                .map { TAMigrationManager.rewritePath(context, it, imageMap) }
                .let { DraftStore.saveImageDraft(context, conversationId, it) }

            // TA 背景重写
            if (taBgMap.isNotEmpty()) {
                val bgPrefs = context.getSharedPreferences("ta_background", Context.MODE_PRIVATE)
                val oldBg = bgPrefs.getString(conversationId, "") ?: ""
                // Values starting with "builtin:" name bundled backgrounds, not files, so they
                // keep their stored value.
                if (oldBg.isNotBlank() && !oldBg.startsWith("builtin:")) {
                    val newBg = TAMigrationManager.rewritePath(context, oldBg, taBgMap)
                    bgPrefs.edit().putString(conversationId, newBg).apply()
                }
            }

            // 聊天区背景重写
            if (chatBackdropMap.isNotEmpty()) {
                val chatBgPrefs = context.getSharedPreferences("chat_backdrop", Context.MODE_PRIVATE)
                val oldChatBg = chatBgPrefs.getString(conversationId, null) ?: ""
                // Unlike the TA background, a chat backdrop is rewritten only when its old path is
                // a key in the map. Other values are left as they are.
                if (oldChatBg.isNotBlank() && chatBackdropMap.containsKey(oldChatBg)) {
                    val newChatBg = TAMigrationManager.rewritePath(context, oldChatBg, chatBackdropMap)
                    chatBgPrefs.edit().putString(conversationId, newChatBg).apply()
                }
            }
        }

        // Image paths stored in the new workspace's database are rewritten after the workspace has
        // been copied into place.
        TAMigrationManager.rewriteDbImages(context, newWorkspace, conversationIds, imageMap)

        // 圈子背景重写（保存到独立 SharedPreferences + CircleBackgroundStore 内存缓存）
        if (circleBgMap.isNotEmpty()) {
            val cbPrefs = context.getSharedPreferences("circle_background", Context.MODE_PRIVATE)
            cbPrefs.all.forEach { (key, value) ->
                val old = value as? String ?: return@forEach
                // Non-string, blank, builtin, and unmapped entries are left unchanged.
                if (old.isBlank() || old.startsWith("builtin:") || old !in circleBgMap) return@forEach
                val newPath = TAMigrationManager.rewritePath(context, old, circleBgMap)
                SolmeLog.i(
                    "TAMigration",
                    "circle bg restored key=$key '$newPath' exists=${File(newPath).exists()}"
                )
                cbPrefs.edit().putString(key, newPath).apply()
                try {
                    // A "uri_" prefix is stripped and "default" maps to the empty id. For example,
                    // "uri_42" becomes "42", and "uri_default" becomes "".
                    val convId = key.removePrefix("uri_").takeIf { it != "default" } ?: ""
                    // Failure to update the in-memory store is ignored, since the prefs value has
                    // already been written.
                    CircleBackgroundStore.set(context, newPath, convId)
                } catch (_: Exception) {}
            }
        }

        // 导入后强制缓存失效 & 数据就绪校验
        DataStore.invalidateConversationsCache()
        ToolCallHistoryStore.clearMemoryCache()
        DataChangeNotifier.notifyConversationChanged()

        val importedTa = DataStore.getTAById(context, taId)
        SolmeLog.i(
            "TAMigration",
            "importTA verify: taId=$taId found=${importedTa != null} " +
            "totalTAs=${DataStore.getAllTAs(context).size} convIds=${conversationIds.size}"
        )

        // Scheduler start failures are swallowed so that a completed import still reports success.
        try { ProactiveScheduler.start(context) } catch (_: Exception) {}
        try { CircleScheduler.start(context) } catch (_: Exception) {}

        return null

    } catch (e: Exception) {
        SolmeLog.e("TAMigration", "importTA failed", e)
        return context.getString(R.string.ta_migration_import_failed, e.message)
    } finally {
        try { tempDir.deleteRecursively() } catch (_: Exception) {}
    }
}
