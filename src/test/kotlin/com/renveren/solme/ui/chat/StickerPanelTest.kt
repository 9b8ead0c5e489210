/*
 * Creates a sticker pack, imports two small files from the cache directory into it, renders
 * StickerPanel, waits for both stickers to appear by content description, and checks that tapping
 * the second passes its name to onSendSticker exactly once.
 */
package com.renveren.solme.ui.chat

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.data.local.sticker.StickerStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StickerPanelTest {

    @get:Rule
    val rule = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun aStoredPacksStickersShowAndATapSendsOne() {
        // createPack returns a nullable pack; the !! fails the test at once if it gave none.
        val pack = StickerStore.createPack(app, "猫猫")!!
        val uris = listOf("a.png", "b.png").map { name ->
            Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) })
        }
        // importStickers returns how many stickers it imported; 2 means both URIs were accepted.
        assertEquals(2, StickerStore.importStickers(app, pack.id, uris))
        val sent = mutableListOf<String>()

        rule.setContent { StickerPanel(onSendSticker = { _, name -> sent += name }) }
        // The substring "表情" matches each sticker's description, so a size of 2 waits until
        // exactly both are shown.
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("表情", substring = true).fetchSemanticsNodes().size == 2 }

        // The test expects the name handed to onSendSticker to equal the tapped sticker's
        // description.
        rule.onNodeWithContentDescription("表情2").performClick()
        rule.waitForIdle()
        assertEquals(listOf("表情2"), sent)
    }
}
