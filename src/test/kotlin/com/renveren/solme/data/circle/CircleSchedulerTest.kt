/*
 * Checks CircleScheduler in two ways. start enqueues the unique work "solme_circle_work" only once
 * some conversation's "enabled_<id>" switch is set in the "circle_scheduler" preferences. The
 * bracket settings read through CircleScheduler are the ones ChatSettingsManager stores for that
 * chat. Each test gets a WorkManager bound to its own application, set before the test and cleared
 * after it.
 */
package com.renveren.solme.data.circle

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.renveren.solme.ui.settings.ChatSettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CircleSchedulerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The app's WorkManager, bound to this test's application (the process-wide one keeps the first test's). */
    @Before
    fun ownWorkManager() = WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))

    /**
     * Clearing the delegate keeps this test's WorkManager from reaching later tests.
     */
    @After
    fun releaseWorkManager() = WorkManagerImpl.setDelegate(null)

    @Test
    fun startSchedulesOnlyWhenAConversationHasTheCircleOn() {
        // A lambda, so each call queries the current state of the unique work.
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("solme_circle_work").get() }
        // Writes use commit() so they are stored before start reads them.
        val prefs = context.getSharedPreferences("circle_scheduler", Context.MODE_PRIVATE)

        // The global key alone runs nothing (the worker reads per-conversation switches).
        prefs.edit().putBoolean("enabled", true).commit()
        CircleScheduler.start(context)
        assertTrue(work().isEmpty())

        // "enabled_c1" is conversation c1's switch. Once it is set, start enqueues exactly one
        // work item under the unique name.
        prefs.edit().putBoolean("enabled_c1", true).commit()
        CircleScheduler.start(context)
        assertEquals(1, work().size)
    }

    @Test
    fun bracketStyleIsTheChatsOwn() {
        ChatSettingsManager.setBracketPairs(context, "c1", "「」")
        ChatSettingsManager.setBracketStyleMode(context, "c1", ChatSettingsManager.BRACKET_EFFECT_ITALIC)

        // Both values come back exactly as ChatSettingsManager stored them for c1.
        assertEquals("「」", CircleScheduler.getBracketPairs(context, "c1"))
        assertEquals(ChatSettingsManager.BRACKET_EFFECT_ITALIC, CircleScheduler.getBracketStyleEffects(context, "c1"))
    }
}
