/*
 * Robolectric test of the startup dialog about leftover workspaces. The first launch, with a ta_1
 * folder present, waits for the delete button, taps it, and waits until it is gone. It then checks
 * that the whole Solme folder was removed and that orphan_solme_checked is true in the solme_data
 * prefs. The second launch, with a new leftover folder, must show no button, because the flag is
 * already set.
 */
package com.renveren.solme

import android.content.Context
import android.os.Environment
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The orphan-data dialog: workspaces left under /sdcard/Solme while no TA exists. */
@RunWith(RobolectricTestRunner::class)
class OrphanDataTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The getter builds the File again on each use, from the external storage root.
     */
    private val solmeDir get() = File(Environment.getExternalStorageDirectory(), "Solme")

    @Test
    fun dialogOffersToDeleteLeftoverWorkspacesOnce() {
        File(solmeDir, "workspaces/ta_1").mkdirs()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(30_000) { rule.onAllNodesWithText("删除").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("删除").performClick()
            // Waiting for the button to disappear ensures the dialog is gone before the files and
            // prefs are checked.
            rule.waitUntil(30_000) { rule.onAllNodesWithText("删除").fetchSemanticsNodes().isEmpty() }
        }
        // The Solme folder itself is gone, not just ta_1.
        assertFalse(solmeDir.exists())
        assertTrue(context.getSharedPreferences("solme_data", Context.MODE_PRIVATE).getBoolean("orphan_solme_checked", false))

        // Checked once: a later start with leftovers again shows no dialog.
        File(solmeDir, "workspaces/ta_2").mkdirs()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            // After waitForIdle, no delete button may appear, even though ta_2 was left behind.
            assertEquals(0, rule.onAllNodesWithText("删除").fetchSemanticsNodes().size)
        }
    }
}
