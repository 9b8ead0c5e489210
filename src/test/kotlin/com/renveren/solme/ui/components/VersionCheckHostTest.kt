package com.renveren.solme.ui.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Written as the installed versionCode through the package manager shadow, so the comparison does
 * not depend on the build's own version.
 */
private const val LOCAL_VERSION = 5

/** The installed app is versionCode 5; the site stand-in serves [remoteCode]. */
private fun siteServing(remoteCode: Int) = SiteStubRule { stub ->
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    // Runs in prepare, before the activity starts, so the version check already reads 5.
    shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).longVersionCode = LOCAL_VERSION.toLong()
    // The served JSON carries the remote code, the name 1.1.0 and a changelog line that the first
    // test looks for.
    stub.put(
        "version.json",
        """{"versionCode": $remoteCode, "versionName": "1.1.0", "mandatory": false,
           "downloadUrl": "{{BASE_URL}}/download/solme-1.1.0.apk",
           "changelog": "- 修复：导入备份后提示失败"}"""
    )
}

/** Text in the semantics tree, or in a TextView of any window (Markdown is drawn by a TextView). */
private fun shownAnywhere(rule: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>, text: String): Boolean {
    // Compose semantics are searched first with substring matching; only if that fails is every
    // window's view tree searched.
    if (rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()) return true
    val wmg = WindowManagerGlobal.getInstance()
    // A depth-first recursion that returns true at the first TextView whose text contains the
    // string.
    fun walk(v: View): Boolean = (v is TextView && v.text.toString().contains(text)) ||
        (v is ViewGroup && (0 until v.childCount).any { walk(v.getChildAt(it)) })
    return wmg.viewRootNames.any { walk(wmg.getRootView(it)) }
}

@RunWith(RobolectricTestRunner::class)
class VersionCheckHostTest {
    /**
     * A remote code of 6 against the local 5 must bring up the update dialog.
     */
    private val site = siteServing(remoteCode = LOCAL_VERSION + 1)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The site is the outer rule, so it starts before and stops after the activity the compose
     * rule launches.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(site).around(compose)

    @Test
    fun newerVersionShowsChangelogAndDownloadsTheApk() {
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("版本更新")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("发现新版本 1.1.0").assertExists()
        assertTrue(shownAnywhere(compose, "修复：导入备份后提示失败"))

        compose.onNodeWithText("应用内更新").performClick()
        // The APK is expected under cacheDir/update, with its name built from versionName 1.1.0.
        val apk = File(compose.activity.cacheDir, "update/solme_1.1.0.apk")
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("下载完成", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // Both length and bytes must match what the stub serves, so a truncated or altered
        // download fails.
        assertEquals(site.stub.apkSize.toLong(), apk.length())
        assertTrue(apk.readBytes().contentEquals(site.stub.apkBytes()))
    }
}

@RunWith(RobolectricTestRunner::class)
class VersionCheckHostEqualVersionTest {
    /**
     * Equal codes, 5 and 5, must not offer an update.
     */
    private val site = siteServing(remoteCode = LOCAL_VERSION)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(site).around(compose)

    @Test
    fun equalVersionShowsNoUpdateDialogButTheUnreadAnnouncement() {
        // The announcement is awaited first, so the absence of the update dialog is checked only
        // after start-up has shown something.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("欢迎使用 Solme")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(hasText("版本更新")).fetchSemanticsNodes().isEmpty())

        compose.onNodeWithText("我知道了").performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText("欢迎使用 Solme")).fetchSemanticsNodes().isEmpty())
        val prefs = compose.activity.getSharedPreferences("announcements", Context.MODE_PRIVATE)
        // Dismissal stores the id of the read announcement; 1 is expected, and 0 is the default
        // when nothing was stored.
        assertEquals(1, prefs.getInt("last_read_id", 0))
    }
}
