/*
 * Tests send_sticker. A sticker is imported into a new pack and enabled for the conversation;
 * sending it stores an assistant message that carries the sticker's id and a marker text. A second
 * send in the same reply is refused once the per-reply limit of one is reached, and nothing more
 * is stored. A conversation with no enabled pack is refused outright. Each test uses a
 * conversation id of its own.
 */
package com.renveren.solme.agent.tools

import android.net.Uri
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.sticker.StickerConfig
import com.renveren.solme.data.local.sticker.StickerStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendStickerToolTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun sendsAStoredStickerAndIsRefusedPastTheLimitOfOneReply() {
        // A conversation id of its own: the rate limiter counts per conversation for the whole JVM
        val ctx = toolContext(tmp.newFolder("ws"), "conv-sticker-limit")
        val app = ctx.appContext
        // System.nanoTime() makes the pack name differ from run to run. The !! asserts that
        // createPack returned a pack.
        val pack = StickerStore.createPack(app, "日常-${System.nanoTime()}")!!
        val image = tmp.newFile("happy.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // importStickers returns how many files were imported. One file is expected to give 1.
        assertEquals(1, StickerStore.importStickers(app, pack.id, listOf(Uri.fromFile(image))))
        val sticker = StickerStore.getStickersByPacks(app, listOf(pack.id)).single()
        // The name "开心" set here is the one the tool is asked for below.
        StickerStore.updateStickerMeta(app, sticker.id, "开心", "笑得很开心")
        StickerConfig.setEnabledPacks(app, ctx.conversationId, setOf(pack.id))
        StickerConfig.setMaxPerReply(app, ctx.conversationId, 1)
        // A cooldown of 0 leaves the per-reply limit of one as the only thing that can refuse the
        // second send.
        StickerConfig.setCooldownMessages(app, ctx.conversationId, 0)

        val sent = ctx.call("send_sticker", """{"name":"开心"}""")

        assertTrue(sent.error, sent.success)
        assertEquals("✅ 已发送表情包「开心」", sent.content)
        // The sticker goes into the conversation store as a message of its own. single() asserts
        // it is the only message there.
        val stored = runBlocking {
            ConversationStore.forWorkspace(app, ctx.workspaceDir).getRecentMessages(ctx.conversationId, 10)
        }.single()
        assertEquals(sticker.id, stored.stickerId)
        assertEquals("assistant", stored.role)
        // The stored content is the marker text that stickerMarker builds from the sticker's name.
        assertEquals(stickerMarker("开心"), stored.content)

        // A different name is asked for, but the refusal must come from the per-reply limit. The
        // error starts with the limit of 1.
        val again = ctx.call("send_sticker", """{"name":"笑"}""")

        assertFalse(again.success)
        assertTrue(again.error, again.error!!.startsWith("本次回复已达表情上限（1 个）"))
        val count = runBlocking {
            ConversationStore.forWorkspace(app, ctx.workspaceDir).getRecentMessages(ctx.conversationId, 10)
        }.size
        // Still only the first sticker message is stored.
        assertEquals(1, count)
    }

    @Test
    fun refusesWhenTheConversationHasNoPackEnabled() {
        val ctx = toolContext(tmp.newFolder("ws"), "conv-sticker-none")

        // No pack was enabled for "conv-sticker-none", so even an existing sticker name cannot be
        // sent.
        val result = ctx.call("send_sticker", """{"name":"开心"}""")

        assertFalse(result.success)
        assertEquals("当前对话没有启用任何表情包，无法发送", result.error)
    }
}
