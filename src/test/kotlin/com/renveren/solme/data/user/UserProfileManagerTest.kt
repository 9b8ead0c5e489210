/*
 * Exercises how UserProfileManager stores avatars in Robolectric's application files. Saving a
 * picked image records the returned path as the current avatar. Replacing a plain avatar deletes
 * its file. A current avatar whose file name contains "_original_" survives a later save. The same
 * three-byte source file is saved all three times.
 */
package com.renveren.solme.data.user

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserProfileManagerTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun saveAvatarImageStoresTheNewPathAndKeepsOriginals() {
        // The file content does not matter; only the copies made from it are checked.
        val source = File(app.cacheDir, "pick.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val first = UserProfileManager.saveAvatarImage(app, Uri.fromFile(source))
        assertEquals(first, UserProfileManager.getAvatarUri(app))

        // A replaced plain avatar is deleted ...
        val second = UserProfileManager.saveAvatarImage(app, Uri.fromFile(source))
        assertFalse(File(first).exists())
        assertEquals(second, UserProfileManager.getAvatarUri(app))

        // ... an "_original_" one is kept.
        val original = File(app.filesDir, "avatars/avatar_original_1.jpg").apply { writeBytes(byteArrayOf(4)) }
        UserProfileManager.setAvatarUri(app, original.absolutePath)
        UserProfileManager.saveAvatarImage(app, Uri.fromFile(source))
        assertTrue(original.exists())
    }
}
