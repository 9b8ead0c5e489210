/*
 * Drives the home backdrop setting through MainActivity: open it, answer the image picker with a
 * PNG through the activity shadow, then reset. The result is kept by HomePrefs as a saved file
 * path and a ratio. Reset clears the path and removes the file.
 */
package com.renveren.solme.ui.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renveren.solme.MainActivity
import com.renveren.solme.ui.home.HomePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeBackdropSettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * True when at least one node has exactly this text.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pickingAnImageSetsTheMessagesBackdropAndResetClearsIt() {
        val picked = File(rule.activity.cacheDir, "tall.png")
        // The picture is 100 wide and 200 tall, so the stored ratio is height over width, 200 /
        // 100 = 2.
        picked.outputStream().use { Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        rule.openSettingsItem("首页背景")
        assertTrue(shown("默认背景"))
        rule.onNodeWithText("默认背景").performClick()
        rule.onNodeWithText("选择图片或 GIF").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // receiveResult is run on the UI thread because it calls into the activity's result
        // handling.
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }

        rule.waitUntil(30_000) { shown("已使用自定义背景") }
        // The picked file is copied rather than referenced, so the stored path points at a
        // separate file with content.
        val saved = File(HomePrefs.getBackdropPath(rule.activity)!!)
        assertTrue(saved.length() > 0)
        assertEquals(2f, HomePrefs.getBackdropRatio(rule.activity))

        rule.onNodeWithText("已使用自定义背景").performClick()
        rule.onNodeWithText("恢复默认").performClick()
        rule.waitUntil(30_000) { shown("默认背景") }
        assertNull(HomePrefs.getBackdropPath(rule.activity))
        // Reset must also delete the saved copy, not only clear the stored path.
        assertTrue(!saved.exists())
    }
}
