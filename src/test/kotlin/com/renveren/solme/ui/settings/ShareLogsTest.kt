/*
 * The test checks that sharing logs from the settings page bundles every log file into one zip and
 * offers it through a chooser. It first writes an error log with FileLogger and records the names
 * of all log files. It then opens the settings route with openRoute, taps the share row, and reads
 * the activity that was started from the Robolectric shadow. The chooser has to wrap an
 * ACTION_SEND of type application/zip whose stream URI has a read grant. Last, it looks up the
 * single zip under cacheDir/export and checks that its entries are exactly the recorded log names.
 */
package com.renveren.solme.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.renveren.solme.MainActivity
import com.renveren.solme.util.FileLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ShareLogsTest {
    /**
     * This rule launches MainActivity itself, so openRoute can use its activity and NavController
     * directly.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun shareLogsZipsTheLogFilesIntoASendIntent() {
        // FileProvider keeps each authority's roots in a static cache; a cache from an earlier test
        // names that test's directories.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Writing at level "E" makes sure an error log file exists, whose name begins with
        // "solme_error_".
        FileLogger.write("E", "ShareLogsTest", "something went wrong")
        val logNames = FileLogger.getLogFiles().map { it.name }.toSet()
        assertTrue(logNames.any { it.startsWith("solme_error_") })

        compose.openRoute("settings")
        compose.onNodeWithText("分享日志").performScrollTo().performClick()
        compose.waitForIdle()

        // nextStartedActivity takes the most recently started intent, which here is the chooser.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertNotNull(uri)
        // Without the read grant, the app that receives the share could not open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // single fails the test if the export folder holds no zip or more than one.
        val zip = File(compose.activity.cacheDir, "export").listFiles()!!.single { it.name.endsWith(".zip") }
        // The URI's last segment is the zip's file name, which ties the shared URI to the file on
        // disk.
        assertEquals(zip.name, uri!!.lastPathSegment)
        val entries = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() }
        // Equal sets mean every log file went into the zip and nothing else did.
        assertEquals(logNames, entries)
    }
}
