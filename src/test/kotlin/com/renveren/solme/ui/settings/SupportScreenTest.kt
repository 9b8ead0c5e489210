/*
 * The test checks that a build which is not official shows the blocked notice on the support page,
 * and no WeChat QR codes.
 */
package com.renveren.solme.ui.settings

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.renveren.solme.MainActivity
import com.renveren.solme.data.update.SignatureGate
import com.renveren.solme.ui.components.SiteStubRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The support switch is fetched from the site: the stand-in serves it on.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SiteStubRule()).around(compose)

    @Test
    fun anUnofficialBuildShowsTheBlockedNoticeAndNoQrCodes() {
        // The test build's signature does not pass the official check.
        assertFalse(SignatureGate.isOfficialBuild(compose.activity))
        compose.openRoute("settings/support")
        compose.onNodeWithText("非官方版本").assertExists()
        // No node with the text "微信" means no QR code for it is offered.
        assertTrue(compose.onAllNodes(hasText("微信")).fetchSemanticsNodes().isEmpty())
    }
}
