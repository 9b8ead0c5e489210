/*
 * Manages sticker packs and stickers by pairing the pack and sticker DAOs from StickerDb with
 * image files under StickerDb.stickersRootDir(), one subdirectory per pack id. Every function
 * opens the database through StickerDb.get(context) and makes DAO calls that block until they
 * finish. An import copies picked content into the pack directory before writing a StickerEntity
 * that points at the file. Deletions remove database rows first and files afterwards. Unique pack
 * names and the per-pack cap are checked in code, with a read followed by a separate write.
 */
package com.renveren.solme.data.local.sticker

import android.content.Context
import android.net.Uri
import com.renveren.solme.util.SolmeLog
import java.io.File

/**
 * Sticker business layer. No Activity — all operations via Context.
 *
 * All DB calls are blocking.
 */
object StickerStore {

    private const val TAG = "StickerStore"
    /**
     * importStickers enforces this cap before its loop and again for each URI.
     */
    const val MAX_STICKERS_PER_PACK = 50

    /** File extension for a MIME type; unknown types get ".img". */
    private fun extOf(mime: String?): String =
        when {
            // A null MIME type falls back to ".jpg", while a non-null type matching no check gets
            // ".img"; checks use contains, so "image/png" gives ".png".
            mime == null -> ".jpg"
            mime.contains("gif") -> ".gif"
            mime.contains("png") -> ".png"
            mime.contains("webp") -> ".webp"
            mime.contains("jpeg") || mime.contains("jpg") -> ".jpg"
            else -> ".img"
        }

    // ---- Pack CRUD ----

    /**
     * Create a new sticker pack. Fails if a pack with the same name exists.
     */
    fun createPack(context: Context, name: String): StickerPackEntity? {
        val db = StickerDb.get(context)
        val existing = db.packDao().getByName(name)
        // The name check and the insert are separate calls, not one transaction.
        if (existing != null) return null // duplicate name

        val pack = StickerPackEntity(
            id = "pack_" + System.currentTimeMillis() + "_" + (0..999).random(),
            name = name,
            createdAt = System.currentTimeMillis(),
        )
        db.packDao().upsert(pack)
        return pack
    }

    /**
     * Rename a pack with conflict detection.
     */
    fun renamePack(context: Context, packId: String, newName: String): Boolean {
        val db = StickerDb.get(context)
        val existing = db.packDao().getByName(newName)
        val pack = db.packDao().getById(packId) ?: return false
        // Renaming a pack to its current name passes, because the match found is the same pack.
        if (existing != null && existing.id != packId) return false // name conflict
        db.packDao().upsert(pack.copy(name = newName))
        return true
    }

    /**
     * Delete a pack and all its stickers, including physical files.
     */
    fun deletePack(context: Context, packId: String) {
        val db = StickerDb.get(context)
        // Sticker rows go before the pack row, then the directory is deleted recursively, and its
        // Boolean result is ignored.
        db.stickerDao().deleteByPack(packId)
        db.packDao().deleteById(packId)
        val dir = File(StickerDb.stickersRootDir(), packId)
        dir.deleteRecursively()
    }

    // ---- Sticker operations ----

    /**
     * Import stickers from picked URIs into a pack, capped at MAX_STICKERS_PER_PACK.
     * Returns the imported count, 0 if the pack doesn't exist, or -1 if the pack is already full.
     */
    fun importStickers(context: Context, packId: String, uris: List<Uri>): Int {
        val db = StickerDb.get(context)
        // A missing pack returns 0, the same value as an import in which no URI was copied.
        db.packDao().getById(packId) ?: return 0
        val currentCount = db.stickerDao().countByPack(packId)
        // With 48 stored stickers and 5 URIs, the loop stops after 2 imports and returns 2.
        if (currentCount >= MAX_STICKERS_PER_PACK) return -1

        val root = StickerDb.stickersRootDir()

        var count = 0
        val packDir = File(root, packId).apply { mkdirs() }

        for (uri in uris) {
            if (currentCount + count >= MAX_STICKERS_PER_PACK) break
            try {
                val mime = context.contentResolver.getType(uri)
                // The loop count in the filename keeps two files created in the same millisecond
                // apart.
                val filename = "${System.currentTimeMillis()}_$count${extOf(mime)}"
                val dest = File(packDir, filename)

                // When openInputStream returns null, the URI is skipped without creating a row.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    dest.outputStream().use { output -> input.copyTo(output) }
                } ?: continue

                // An empty copy is deleted and not counted.
                if (dest.length() <= 0L) { dest.delete(); continue }

                // The default name numbers the sticker by its position in the pack: with 4 stored
                // and this being the first import, the suffix is 5.
                val name = "表情${currentCount + count + 1}"
                val entity = StickerEntity(
                    id = "st_" + System.currentTimeMillis() + "_" + (0..9999).random(),
                    packId = packId,
                    name = name,
                    description = "",
                    filePath = dest.absolutePath,
                    createdAt = System.currentTimeMillis(),
                )
                db.stickerDao().upsert(entity)
                count++
            } catch (e: Exception) {
                // A failure for one URI is logged and the loop moves on without increasing count.
                SolmeLog.w(TAG, "import sticker failed: ${uri.lastPathSegment}", e)
                continue
            }
        }
        return count
    }

    fun updateStickerMeta(context: Context, stickerId: String, name: String, description: String): Boolean {
        val db = StickerDb.get(context)
        val sticker = db.stickerDao().getById(stickerId) ?: return false
        // upsert rewrites the whole row, and fields other than name and description are carried
        // over from the stored copy.
        db.stickerDao().upsert(sticker.copy(name = name, description = description))
        return true
    }

    fun deleteSticker(context: Context, stickerId: String) {
        val db = StickerDb.get(context)
        val sticker = db.stickerDao().getById(stickerId) ?: return
        // The row is deleted before the file, and any exception from deleting the file is
        // swallowed.
        db.stickerDao().deleteById(stickerId)
        try { File(sticker.filePath).delete() } catch (_: Exception) {}
    }

    // ---- Queries ----

    fun getAllPacks(context: Context): List<StickerPackEntity> =
        StickerDb.get(context).packDao().getAll()

    fun getStickersByPacks(context: Context, packIds: List<String>): List<StickerEntity> {
        // Keeps the DAO from building an empty IN list.
        if (packIds.isEmpty()) return emptyList()
        return StickerDb.get(context).stickerDao().getByPackIds(packIds)
    }

    fun getStickerById(context: Context, stickerId: String): StickerEntity? =
        StickerDb.get(context).stickerDao().getById(stickerId)

    fun getPackById(context: Context, packId: String): StickerPackEntity? =
        StickerDb.get(context).packDao().getById(packId)
}
