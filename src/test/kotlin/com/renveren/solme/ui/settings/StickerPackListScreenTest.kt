/*
 * The test creates a sticker pack from a chat's sticker settings and imports one picture into it.
 * It first clears leftover packs, saves a TA and a conversation, and writes a 32 by 32 PNG into
 * the cache to act as the picked image. From the chat's more menu it reaches the pack manager,
 * creates a pack, opens it, and answers the image-picker request through the Robolectric activity
 * shadow. The new sticker has to show on screen, and its stored file has to be as long as the
 * source image.
 */
package com.renveren.solme.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.sticker.StickerStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StickerPackListScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aPackCreatedFromTheChatsStickerSettingsGetsAnImportedSticker() {
        // The sticker database is one per process: packs of earlier tests go first.
        StickerStore.getAllPacks(context).forEach { StickerStore.deletePack(context, it.id) }
        // The chat page needs a TA and a conversation linked by taId before it can be opened by
        // route.
        DataStore.saveTA(context, TA(id = "ta-st", name = "小桃", workspaceFolder = "小桃"))
        DataStore.saveConversation(context, Conversation(id = "conv-st", title = "小桃", taId = "ta-st"))
        val picked = File(context.cacheDir, "cat.png")
        // A real PNG is written, so the import gets a decodable image.
        picked.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The NavController has no current destination until the nav graph is set up; navigating
        // earlier would fail.
        rule.waitUntil(30_000) { rule.activity.navController?.currentDestination != null }
        rule.runOnUiThread { rule.activity.navController!!.navigate("chat/conv-st") }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("表情包设置").performClick()
        rule.waitUntil(30_000) { shown("管理表情包") }
        rule.onNodeWithText("管理表情包").performClick()
        // The empty-state text shows that the pack list starts empty.
        rule.waitUntil(30_000) { shown("还没有表情包，点右上角 + 新建") }

        rule.onNodeWithContentDescription("新建表情包").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("猫猫")
        rule.onNodeWithText("确定").performClick()
        // A pack row reading "0 张" confirms the pack was created with no stickers.
        rule.waitUntil(30_000) { shown("0 张") }
        val pack = StickerStore.getAllPacks(context).single()
        assertEquals("猫猫", pack.name)

        rule.onNodeWithText("猫猫").performClick()
        // The import button starts a content request for a result; the shadow records it instead
        // of opening a picker.
        rule.onNodeWithContentDescription("导入图片").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The result is delivered on the UI thread with the PNG's file URI, as if the user had
        // picked it.
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }

        // The first imported sticker is named "表情1".
        rule.waitUntil(30_000) { shown("表情1") }
        val sticker = StickerStore.getStickersByPacks(context, listOf(pack.id)).single()
        // Equal lengths show the bytes were copied into the pack's storage, not just referenced.
        assertTrue(File(sticker.filePath).length() == picked.length())
    }
}
