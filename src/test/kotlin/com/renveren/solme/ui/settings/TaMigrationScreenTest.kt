/*
 * The test checks that exporting a TA and importing the backup restores the TA, its conversation,
 * messages, workspace files, avatars and enabled skills. It first builds a TA named "小林" with two
 * avatars of the same file name, chat messages in the workspace's ConversationStore, a notes file,
 * and an enabled skill. It exports through the settings screen, deletes everything with
 * deleteTaDirect, and imports the zip through a picker answered by the activity shadow, checking
 * each item afterwards. A second test feeds in a plain text file and expects an error that names
 * the missing manifest.json. After each test the workspace database is closed.
 */
package com.renveren.solme.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.agent.skills.SkillsManager
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.memory.SolmeDatabase
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.ta.deleteTaDirect
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TaMigrationScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Lazy so the folder is looked up only once the test runs; the database close after each test
     * uses the same File.
     */
    private val workspace: File by lazy { WorkspaceManager.getTAFolder(ctx, "小林") }

    @After
    fun closeDatabase() = SolmeDatabase.close(workspace)

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Taps 导入 TA and answers the document picker with [file]. */
    private fun importFile(file: File) {
        rule.onNodeWithText("导入 TA").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test
    fun exportDeleteAndImportBringsTheTaItsMessagesAndFilesBack() {
        // Two avatars of the same file name, from different folders, each go into the backup.
        val taAvatar = File(ctx.filesDir, "a/avatar.jpg").apply { parentFile!!.mkdirs(); writeText("ta face") }
        val convAvatar = File(ctx.filesDir, "b/avatar.jpg").apply { parentFile!!.mkdirs(); writeText("chat face") }
        val ta = TA(id = "ta-1", name = "小林", workspaceFolder = workspace.name, avatarPath = taAvatar.path)
        DataStore.saveTA(ctx, ta)
        DataStore.saveConversation(
            ctx, Conversation(id = "conv-1", title = "小林", taId = ta.id, avatarOriginalPath = convAvatar.path)
        )
        // This stores only the enabled flag for "conv-1"; no skill files are written.
        SkillsManager.setSkillEnabled(ctx, "conv-1", "weather", true)
        runBlocking {
            // Messages live in the workspace's own store, so restoring them needs the workspace
            // folder to come back.
            val store = ConversationStore.forWorkspace(ctx, workspace)
            store.appendMessage("conv-1", MessageRole.USER, "明天去爬山吗？")
            store.appendMessage("conv-1", MessageRole.ASSISTANT, "好呀，早上七点出发。")
        }
        File(workspace, "notes/plan.md").apply { parentFile!!.mkdirs() }.writeText("七点，东门集合")

        rule.openSettingsItem("TA 导出 / 导入")
        rule.onNodeWithText("导出 TA").performClick()
        // The TA is picked by its name in the export list.
        rule.onNodeWithText("小林").performClick()
        rule.onNodeWithText("导出").performClick()
        rule.waitUntil(30_000) { shown("导出完成") }
        rule.onNodeWithText("完成").performClick()
        // single fails unless the export folder holds exactly one zip.
        val zip = File(ctx.cacheDir, "ta_exports").listFiles()!!.single()
        // The export screen lists the zip by its file name.
        rule.waitUntil(30_000) { shown(zip.name) }

        // Deleting the workspace and attached files means anything found later can only have come
        // from the backup.
        deleteTaDirect(ctx, ta, deleteWorkspace = true, deleteAttached = true)
        assertNull(DataStore.getTAById(ctx, ta.id))
        assertFalse(workspace.exists())

        importFile(zip)
        rule.waitUntil(30_000) { shown("导入完成") }

        assertEquals("小林", DataStore.getTAById(ctx, ta.id)?.name)
        assertNotNull(DataStore.getConversationById(ctx, "conv-1"))
        // The messages come back in the order they were appended.
        val messages = runBlocking { ConversationStore.forWorkspace(ctx, workspace).getAllMessages("conv-1") }
        assertEquals(listOf("明天去爬山吗？", "好呀，早上七点出发。"), messages.map { it.content })
        assertEquals("七点，东门集合", File(workspace, "notes/plan.md").readText())
        assertEquals("ta face", File(DataStore.getTAById(ctx, ta.id)!!.avatarPath).readText())
        // The two avatar paths now lead to files with each avatar's own contents.
        assertEquals("chat face", File(DataStore.getConversationById(ctx, "conv-1")!!.avatarOriginalPath).readText())
        assertTrue(SkillsManager.isSkillEnabled(ctx, "conv-1", "weather"))
    }

    @Test
    fun importingAFileThatIsNoBackupReportsTheError() {
        val notABackup = File(ctx.cacheDir, "notes.txt").apply { writeText("just some notes") }
        rule.openSettingsItem("TA 导出 / 导入")
        importFile(notABackup)
        rule.waitUntil(30_000) { shown("导入失败") }
        rule.onNodeWithText("无效的备份文件：缺少 manifest.json").assertExists()
    }
}
