package com.renveren.solme.ui.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.renveren.solme.MainActivity
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.settings.openRoute
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkspaceScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aFileEditedAndSavedChangesOnDiskAndInTheList() {
        val file = File(WorkspaceManager.getTAFolder(rule.activity, "ta1"), "notes.txt")
        file.writeText("a")
        // The screen asks Environment whether it may manage external storage, which needs a volume.
        ShadowEnvironment.setExternalStorageDirectory(rule.activity.cacheDir.toPath())
        rule.openRoute("workspace/ta1")
        rule.waitUntil(30_000) { rule.onAllNodesWithText("notes.txt").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("1 B").assertExists()

        rule.onNodeWithText("notes.txt").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("编辑").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("编辑").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("保存").fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextReplacement("hello world")
        rule.onNodeWithText("保存").performClick()

        assertEquals("hello world", file.readText())
        rule.waitUntil(30_000) { rule.onAllNodesWithText("11 B").fetchSemanticsNodes().isNotEmpty() }
    }
}
