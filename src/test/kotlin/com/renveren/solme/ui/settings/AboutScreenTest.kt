/*
 * Checks the about screen against a stubbed site: changelog headings must be listed newest first,
 * and an update check must report the installed version as current. SiteStubRule's setup block
 * supplies the site files through stub.put and also sets the installed package version. RuleChain
 * makes it the outer rule, so this setup is done before the compose rule launches MainActivity.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.ui.components.SiteStubRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    // The installed app is versionCode 2, as the stand-in's version.json: no update; no announcement either.
    private val site = SiteStubRule { stub ->
        stub.put("announcements.json", "[]")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The shadow package manager lets the installed package info be edited in place.
        // versionName 1.1.0 is the text the up-to-date message must show.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).apply {
            longVersionCode = 2
            versionName = "1.1.0"
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(site).around(compose)

    @Test
    fun changelogIsNewestFirstAndCheckingFindsNoUpdate() {
        compose.openSettingsItem("关于与支持")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("1.0.0 · 2026-11-01")).fetchSemanticsNodes().isNotEmpty() }
        // Headings are picked by their version-and-date separator text, and their order in the
        // tree gives the on-screen order.
        val headings = compose.onAllNodes(hasText(" · 2026-", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("1.1.0 · 2026-12-01", "1.0.0 · 2026-11-01"), headings)

        compose.onNodeWithText("检查更新").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("已是最新版本（1.1.0）")).fetchSemanticsNodes().isNotEmpty() }
        // After the check, no node may read 版本更新.
        assertTrue(compose.onAllNodes(hasText("版本更新")).fetchSemanticsNodes().isEmpty())
    }
}
