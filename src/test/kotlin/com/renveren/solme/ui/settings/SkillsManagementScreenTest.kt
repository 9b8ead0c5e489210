/*
 * These tests cover skills from both the settings screen and SkillsManager. The first test creates
 * a skill from the screen, edits its SKILL.md in the editor, checks the list and the file on disk,
 * enables it for one conversation, and deletes it again. At each step it checks the UI and the
 * files, and it checks what getEnabledSkillsContent builds for that conversation. The second test
 * writes a single .md file straight into the skills folder and shows that the name
 * listInstalledSkills reports is the one that enables it. Before each test the shadow
 * AppOpsManager allows all-files access for the app.
 */
package com.renveren.solme.ui.settings

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.agent.skills.SkillsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SkillsManagementScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The app op is set to allowed for this process's uid and package before each test, through
     * the Robolectric shadow.
     */
    @Before
    fun grantAllFilesAccess() {
        val appOps = ctx.getSystemService(AppOpsManager::class.java)
        shadowOf(appOps).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), ctx.packageName, AppOpsManager.MODE_ALLOWED
        )
    }

    /**
     * Substring matching lets a row count as shown when its text holds more than the given words.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun createEditListEnableAndDeleteASkill() {
        rule.openSettingsItem("技能")
        rule.waitUntil(30_000) { shown("还没有技能") }

        rule.onNodeWithContentDescription("新建技能").performClick()
        // The dialog's only text field takes the new skill's name.
        rule.onNode(hasSetTextAction()).performTextInput("weather")
        rule.onNodeWithText("创建").performClick()
        // The new SKILL.md opens in the editor at once.
        rule.waitUntil(30_000) { shown("name: weather") }
        val skillMd = File(SkillsManager.getSkillsDir(ctx), "weather/SKILL.md")
        assertTrue(skillMd.exists())

        // display_name and description come from this frontmatter; the list below shows them in
        // place of the folder name.
        val edited = "---\nname: weather\ndisplay_name: 天气助手\ndescription: 查天气\n---\n\n先问城市，再报天气。"
        rule.onNode(hasSetTextAction()).performTextReplacement(edited)
        rule.onNodeWithText("保存").performClick()
        // Saved: the editor closes and the list shows the skill under its new name.
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() && shown("天气助手") }
        assertTrue(shown("查天气"))
        assertEquals(edited, skillMd.readText())

        // Enabling is recorded per conversation, so this affects "conv-1" only.
        SkillsManager.setSkillEnabled(ctx, "conv-1", "weather", true)
        val content = runBlocking { SkillsManager.getEnabledSkillsContent(ctx, "conv-1") }
        // Each enabled skill goes in under a "### " heading with its display name, followed by its
        // body; the content is passed as the failure message.
        assertTrue(content, content.contains("### 天气助手") && content.contains("先问城市，再报天气。"))

        rule.onNodeWithContentDescription("删除").performClick()
        // The first "删除" is the row's icon, and this second one is the confirm button of the
        // dialog it opens.
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(30_000) { shown("还没有技能") }
        // The whole skill folder goes, not just SKILL.md.
        assertFalse(skillMd.parentFile!!.exists())
        // After deletion nothing is added for "conv-1", even though the skill was still marked
        // enabled.
        assertEquals("", runBlocking { SkillsManager.getEnabledSkillsContent(ctx, "conv-1") })
    }

    /**
     * The file is named notes.md, but it lists and enables under the name in its frontmatter,
     * "forecast".
     */
    @Test
    fun aSingleFileSkillIsEnabledByTheNameItsFrontmatterGives() {
        File(SkillsManager.getSkillsDir(ctx).apply { mkdirs() }, "notes.md")
            .writeText("---\nname: forecast\ndisplay_name: 预报\n---\n\n只报明天。")
        val listed = runBlocking { SkillsManager.listInstalledSkills(ctx) }.single()

        SkillsManager.setSkillEnabled(ctx, "conv-1", listed.name, true)

        val content = runBlocking { SkillsManager.getEnabledSkillsContent(ctx, "conv-1") }
        assertTrue(content, content.contains("### 预报") && content.contains("只报明天。"))
    }
}
