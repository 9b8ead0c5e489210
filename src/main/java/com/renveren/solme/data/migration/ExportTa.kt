package com.renveren.solme.data.migration

import android.content.Context
import android.os.Environment
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.SolmeDatabase
import com.renveren.solme.data.local.memory.search.VectorSearchManager
import com.renveren.solme.data.local.sticker.StickerConfig
import com.renveren.solme.data.local.sticker.StickerStore
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Export a TA's data to a ZIP file.
 */
suspend fun exportTA(
    context: Context,
    ta: TA,
    onStep: (String) -> Unit
): File? = withContext(Dispatchers.IO) {
    // Any failure is logged and reported to the caller as null instead of a file.
    try {
        val conversationIds = DataStore.getConversationsByTaId(context, ta.id).map { it.id }
        // Resolve workspace dir:
        //   1) use workspaceFolder if it isn't blank
        //   2) if blank, fall back to the TA's display name
        //   3) if that is blank too, use "workspace"
        val rawFolder = ta.workspaceFolder.let { if (it.isBlank()) ta.name else ta.workspaceFolder }
        // Example: workspaceFolder "  " and name "" resolve to "workspace".
        val resolvedFolderName = rawFolder.ifBlank { "workspace" }
        val taDir = WorkspaceManager.getTAFolder(context, resolvedFolderName)

        // 安全閂：
        //   - 若 taFolder == solme 標準 workspaces 根目錄，絕不能遞迴 zip 進去，
        //     否则會把其他 TA 的目錄也打包進來。
        val solmeBase = File(Environment.getExternalStorageDirectory(), "Solme/workspaces")

        // The workspace is zipped only when taDir sits directly under Solme/workspaces. For any
        // other location the workspace is left out, but the rest is still exported.
        val isDirectChildOfWorkspacesRoot = taDir.parentFile?.absolutePath == solmeBase.absolutePath &&
            taDir != solmeBase &&
            taDir.name.isNotBlank()
        SolmeLog.i(
            "TAMigration",
            "exportTA: ta=${ta.name} id=${ta.id.take(8)} " +
                "workspaceFolder='$resolvedFolderName' dir=${taDir.absolutePath} " +
                "isDirectChild=$isDirectChildOfWorkspacesRoot"
        )

        onStep(context.getString(R.string.ta_migration_collect_images))
        val imageMap = TAMigrationManager.collectImagePaths(context, taDir, conversationIds)
        val avatarMap = TAMigrationManager.collectAvatarPaths(context, ta, conversationIds)

        onStep(context.getString(R.string.ta_migration_collect_background))
        val taBgMap = TAMigrationManager.collectTaBackgrounds(context, conversationIds)
        val chatBgMap = TAMigrationManager.collectChatBackdrops(context, conversationIds)
        val circleBgMap = TAMigrationManager.collectCircleBackground(context)

        onStep(context.getString(R.string.ta_migration_pack_stickers))
        // Enabled packs from every conversation, with duplicates removed by the set.
        val packIds = conversationIds.flatMap { StickerConfig.getEnabledPacks(context, it) }.toSet()
        val allPacks = StickerStore.getAllPacks(context).filter { it.id in packIds }
        val allStickers = StickerStore.getStickersByPacks(context, allPacks.map { it.id })

        // Close the workspace databases before zipping
        SolmeDatabase.close(taDir)
        // The workspace databases are closed before zipping so their files are copied whole. This
        // code never reopens them.
        VectorSearchManager.close(taDir)

        val exportDir = File(context.cacheDir, "ta_exports").apply { mkdirs() }
        // The millisecond timestamp keeps repeated exports of the same TA from overwriting each
        // other.
        val zipFile = File(exportDir, "${TAMigrationManager.sanitize(ta.name)}_backup_${System.currentTimeMillis()}.zip")

        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
            val manifest = JSONObject().apply {
                put("version", 1)
                put("taId", ta.id)
                put("taName", ta.name)
                put("workspaceFolder", resolvedFolderName)
                put("exportTime", System.currentTimeMillis())
                put("conversationIds", JSONArray(conversationIds))
                // Each map pairs a source file path with its path under assets/ in the archive.
                put("avatarMap", JSONObject(avatarMap))
                put("imageMap", JSONObject(imageMap))
                put("taBackgroundMap", JSONObject(taBgMap))
                put("chatBackdropMap", JSONObject(chatBgMap))
                put("circleBackgroundMap", JSONObject(circleBgMap))
                put("stickerPackIds", JSONArray(packIds.toList()))
            }
            // The manifest is the first entry written, so it comes first in the archive.
            TAMigrationManager.writeEntry(zos, "manifest.json", manifest.toString())

            // Pack TA workspace directory
            if (taDir.exists() && isDirectChildOfWorkspacesRoot) {
                onStep(context.getString(R.string.ta_migration_pack_workspace))
                TAMigrationManager.zipDirectory(taDir, "workspace", zos)
            }

            // Pack preferences/settings
            onStep(context.getString(R.string.ta_migration_pack_prefs))
            TAMigrationManager.writePrefsJson(context, ta, conversationIds, zos)

            // Pack images
            val allAssets = avatarMap + imageMap + taBgMap + circleBgMap + chatBgMap
            if (allAssets.isNotEmpty()) {
                onStep(context.getString(R.string.ta_migration_pack_assets))
                for ((path, zipPath) in avatarMap) {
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
                val stickersIndex = JSONObject().apply {
                    // Gson writes the entities as a JSON string, which is reparsed so it nests as
                    // an array.
                    put("packs", JSONArray(TAMigrationManager.gson.toJson(allPacks)))
                    put("stickers", JSONArray(TAMigrationManager.gson.toJson(allStickers)))
                }
                TAMigrationManager.writeEntry(zos, "stickers/index.json", stickersIndex.toString())
                for (s in allStickers) {
                    val f = File(s.filePath)
                    // Stickers whose file is missing stay listed in index.json but get no file
                    // entry.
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
        zipFile
    } catch (e: Exception) {
        SolmeLog.e("TAMigration", "exportTA failed", e)
        null
    }
}
