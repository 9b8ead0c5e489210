/*
 * Exercises StickerStore's pack and sticker operations against the real StickerDb under
 * Robolectric. The input images are small files in the cache directory, passed in as file URIs.
 * The tests create, import, list, look up and delete, checking the counts and return codes. After
 * each test, reflection closes the StickerDb singleton and clears its instance field, so the next
 * call creates it again.
 */
package com.renveren.solme.data.local.sticker

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StickerStoreTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** StickerDb is a process-wide singleton; each test starts from a fresh file. */
    @After
    fun resetStickerDb() {
        val field = StickerDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as StickerDb?)?.close()
        field.set(null, null)
    }

    private fun imageUri(name: String, bytes: Int = 64): Uri {
        val file = File(context.cacheDir, name)
        // The bytes run 0, 1, 2 and so on, and toByte wraps past 127. The file has exactly `bytes`
        // bytes, so passing 0 gives an empty file.
        file.writeBytes(ByteArray(bytes) { it.toByte() })
        return Uri.fromFile(file)
    }

    @Test
    fun packCreatedStickersImportedAndListed() {
        val pack = StickerStore.createPack(context, "猫猫")
        assertNotNull(pack)
        // Names are unique among packs.
        assertNull(StickerStore.createPack(context, "猫猫"))

        val imported = StickerStore.importStickers(context, pack!!.id, listOf(imageUri("a.png"), imageUri("b.png")))
        assertEquals(2, imported)

        assertEquals(listOf("猫猫"), StickerStore.getAllPacks(context).map { it.name })
        val stickers = StickerStore.getStickersByPacks(context, listOf(pack.id))
        // Imported stickers are named 表情 followed by a running number from 1, in import order.
        assertEquals(listOf("表情1", "表情2"), stickers.map { it.name })
        // Each sticker's stored file has the source's 64 bytes and belongs to the pack.
        assertTrue(stickers.all { it.packId == pack.id && File(it.filePath).length() == 64L })
        // Looking a sticker up by id returns an object equal to the one in the list.
        assertEquals(stickers[0], StickerStore.getStickerById(context, stickers[0].id))
    }

    @Test
    fun importSkipsEmptyFilesAndStopsAtThePackLimit() {
        val pack = StickerStore.createPack(context, "满")!!
        // The empty file is skipped, so only one of the two URIs counts.
        assertEquals(1, StickerStore.importStickers(context, pack.id, listOf(imageUri("empty.png", 0), imageUri("ok.png"))))
        val many = (1..StickerStore.MAX_STICKERS_PER_PACK).map { imageUri("s$it.png") }
        // With one sticker already in the pack, offering MAX_STICKERS_PER_PACK more imports one
        // fewer than that: for a limit of N, N − 1 fit.
        assertEquals(StickerStore.MAX_STICKERS_PER_PACK - 1, StickerStore.importStickers(context, pack.id, many))
        assertEquals(-1, StickerStore.importStickers(context, pack.id, listOf(imageUri("more.png"))))
        assertEquals(0, StickerStore.importStickers(context, "no_such_pack", listOf(imageUri("x.png"))))
    }

    @Test
    fun deletingAPackRemovesItsStickersAndFiles() {
        val pack = StickerStore.createPack(context, "临时")!!
        StickerStore.importStickers(context, pack.id, listOf(imageUri("t.png")))
        val file = File(StickerStore.getStickersByPacks(context, listOf(pack.id)).single().filePath)

        StickerStore.deletePack(context, pack.id)
        assertNull(StickerStore.getPackById(context, pack.id))
        assertTrue(StickerStore.getStickersByPacks(context, listOf(pack.id)).isEmpty())
        // deletePack removes the copied image file as well as the pack and sticker rows.
        assertTrue(!file.exists())
    }
}
