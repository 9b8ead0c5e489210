/*
 * Covers the TA workspace screen. setUp clears FileProvider's static root cache, registers an
 * external volume with ShadowEnvironment, and saves a TA whose folder is "小星" along with its
 * conversation. The first test reaches the workspace from the TA profile, edits notes.md, and
 * checks both the bytes on disk and the size listed in the row. The second opens the workspace
 * route directly and checks the copy-path button and the chooser intent that exposes the folder
 * through the app's FileProvider.
 */
package com.renveren.solme.ui.chat

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.settings.openRoute
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkspaceScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val folder = "小星"

    @Before
    fun setUp() {
        // FileProvider keeps each authority's roots in a static cache; a cache from an earlier test
        // names that test's directories.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The device's external volume, which Environment.isExternalStorageManager() reads.
        ShadowEnvironment.addExternalDir("emulated")
        // The TA's workspaceFolder is the same folder both tests resolve with WorkspaceManager.
        DataStore.saveTA(context, TA(id = "ta-xiaoxing", name = "小星", workspaceFolder = folder))
        DataStore.saveConversation(context, Conversation(id = "conv-xiaoxing", title = "小星", taId = "ta-xiaoxing"))
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aFileEditedAndSavedIsChangedOnDiskAndListedWithItsNewSize() {
        // "abc" is 3 bytes, which the row is expected to list as "3 B".
        val notes = File(WorkspaceManager.getTAFolder(context, folder), "notes.md").apply { writeText("abc") }

        // The TA profile opens the TA's workspace.
        rule.openRoute("friend_home/conv-xiaoxing")
        rule.waitUntil(30_000) { shown("工作区") }
        rule.onNodeWithText("工作区").performScrollTo().performClick()
        // BEHAVIOR.md appearing shows that the file list has loaded.
        rule.waitUntil(30_000) { shown("BEHAVIOR.md") }
        // notes.md may lie below the visible rows, so the list is scrolled to it first.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("notes.md"))
        // Both texts must belong to one node, the merged row, so the size is tied to this file and
        // not to another.
        rule.onNode(hasText("notes.md") and hasText("3 B")).assertExists()

        rule.onNodeWithText("notes.md").performClick()
        rule.waitUntil(30_000) { shown("编辑") }
        rule.onNodeWithText("编辑").performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val text = "星".repeat(700) // 2100 bytes in UTF-8
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithText("保存").performClick()

        // The editor closes; the row, still on screen, shows the size read again after the save.
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        // 2100 / 1024 = 2.0508, so the row shows KB as 1024 bytes with two decimals.
        rule.onNode(hasText("notes.md") and hasText("2.05 KB")).assertExists()
        // readText decodes UTF-8, so equality shows the 700 characters were written intact.
        assertEquals(text, notes.readText())
    }

    @Test
    fun theFolderOpensInAnotherAppThroughTheFileProviderAndItsPathIsCopied() {
        val taFolder = WorkspaceManager.getTAFolder(context, folder)
        // The folder name is the route argument, so this route opens the same folder as the
        // profile path.
        rule.openRoute("workspace/$folder")

        rule.onNodeWithContentDescription("复制路径").performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        // The clip must hold the absolute path of the folder itself.
        assertEquals(taFolder.absolutePath, clipboard.primaryClip!!.getItemAt(0).text.toString())

        rule.onNodeWithContentDescription("打开文件夹").performClick()
        // nextStartedActivity returns the intent the screen passed to startActivity, which wraps
        // the view intent in a chooser.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The authority is the package name plus ".fileprovider". The URI path starts with
        // "/external", which the check below strips before resolving the rest against external
        // storage.
        assertEquals("${context.packageName}.fileprovider", view.data!!.authority)
        // Without the read grant, the app that receives the intent could not open the content URI.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The content URI resolves back to the workspace folder.
        assertEquals(taFolder.canonicalPath, File(Environment.getExternalStorageDirectory(), view.data!!.path!!.removePrefix("/external")).canonicalPath)
    }
}
