/*
 * Robolectric Compose tests for the account page, reached from MainActivity's 我 tab with
 * onboarding already marked done: avatar cropping, the banner background and the favorites list.
 * Image pickers are answered through the activity shadow. A click starts an ACTION_GET_CONTENT
 * request, pickImage pops that request and sends back a file URI, and the page then processes the
 * picture. Test pictures are written to the cache directory as JPEG or PNG. Results are read back
 * through UserProfileManager paths and decoded with BitmapFactory, so pixel checks see what was
 * stored rather than what was drawn.
 */
package com.renveren.solme.ui.profile

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.FavoriteStore
import com.renveren.solme.data.model.Favorite
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.data.user.UserProfileManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ProfileTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun pastOnboarding() {
        // Runs before launch so the app opens on the tabs, with the avatar showing the initial 小
        // that confirmAvatarCrop taps.
        FirstRunFlag.setOnboardingDone(app)
        UserProfileManager.setNickname(app, "小满")
    }

    /** Launches the app past the splash and opens the account tab. */
    private fun openAccountPage(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            // 300 ms on the test clock lets the splash pass before the tab bar is tapped.
            rule.mainClock.advanceTimeBy(300)
            rule.onNodeWithText("我").performClick()
        }

    /** Answers the image picker the last click opened with [file]. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>, file: File) {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // nextStartedActivityForResult takes the latest request. The assert fails if the click
            // opened anything other than a content picker.
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            // Replies RESULT_OK to that same intent, with the file's URI as data.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Lets the page's handling of the picked image settle before the caller continues.
        rule.waitForIdle()
    }

    /** Taps the avatar (the nickname's initial), picks [file], does [inFrame] in the square crop, confirms it and reads the stored avatar. */
    private fun confirmAvatarCrop(scenario: ActivityScenario<MainActivity>, file: File, inFrame: () -> Unit = {}): Bitmap {
        rule.onNodeWithText("小").performClick()
        pickImage(scenario, file)
        // The crop screen counts as ready once its 确定 button exists, and decoding can take a
        // while, so the limit is 30 s.
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("确定").fetchSemanticsNodes().isNotEmpty() }
        // inFrame runs while the crop frame is showing, so a gesture there moves or scales the
        // picture before confirming. The default does nothing and confirms the initial framing.
        inFrame()
        rule.onNodeWithContentDescription("确定").performClick()
        // No test sets an avatar earlier, so a non-empty path means the crop has been saved.
        rule.waitUntil(30_000) { UserProfileManager.getAvatarUri(app).isNotEmpty() }
        // The stored avatar value is opened directly as a file path, so it must be a plain path
        // that decodeFile can read.
        return BitmapFactory.decodeFile(UserProfileManager.getAvatarUri(app))
    }

    private fun jpeg(name: String): File {
        val file = File(app.cacheDir, name)
        // A 64x36 solid picture, wider than tall, so the square avatar and the kept original can
        // be told apart by size.
        val bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3C2370.toInt()) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    @Test
    fun avatarAndBackgroundChangedOnTheAccountPageAreStored() {
        openAccountPage().use { scenario ->
            val avatar = confirmAvatarCrop(scenario, jpeg("avatar.jpg"))
            // The avatar comes out square, while the original keeps the picked picture's 64x36
            // size.
            assertEquals(avatar.width, avatar.height)
            val original = BitmapFactory.decodeFile(UserProfileManager.getAvatarOriginalUri(app))
            assertEquals(64 to 36, original.width to original.height)

            // Background: tap the banner, take a built-in one ...
            rule.onRoot().performTouchInput { click(Offset(centerX, 40f)) }
            rule.onNodeWithText("极光").performClick()
            // A built-in background is stored as a builtin: prefixed name, not as a file path. The
            // banner above was opened by a tap 40 px down at the root's horizontal centre.
            assertEquals("builtin:bg_aurora", UserProfileManager.getBackgroundUri(app))

            // ... then one from the album.
            rule.onRoot().performTouchInput { click(Offset(centerX, 40f)) }
            rule.onNodeWithText("从相册选择").performClick()
            pickImage(scenario, jpeg("bg.jpg"))
            // An album background is copied into filesDir/backgrounds, and the stored value is
            // that copy's path.
            val background = File(UserProfileManager.getBackgroundUri(app))
            assertEquals(File(app.filesDir, "backgrounds"), background.parentFile)
            assertTrue(background.length() > 0)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the crop draws the picture; legacy graphics draws nothing
    fun anAvatarFromAWidePictureConfirmedAtOnceIsTheSquareTheFrameShows() {
        // 400x100: red, then green in the middle 200 columns, then blue. The square frame shows
        // the middle 100x100, all green; a crop stretched past the picture's top and bottom would
        // reach the red and blue bands.
        val file = File(app.cacheDir, "wide.png")
        val bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED)
            // Each band gets a fresh Canvas so an earlier clip cannot narrow the next fill.
            // Drawing blue through the same canvas would intersect the two clips and leave nothing
            // to fill.
            Canvas(this).apply { clipRect(100, 0, 300, 100); drawColor(Color.GREEN) }
            Canvas(this).apply { clipRect(300, 0, 400, 100); drawColor(Color.BLUE) }
        }
        // PNG is lossless, so the bands reach the crop screen with exact colours.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        openAccountPage().use { scenario ->
            val avatar = confirmAvatarCrop(scenario, file)
            // The avatar is a JPEG, so green is close to, not exactly, 0xFF00FF00.
            fun greenAt(x: Int) = avatar.getPixel(x, avatar.height / 2).let { Color.red(it) < 64 && Color.green(it) > 192 && Color.blue(it) < 64 }
            // greenAt accepts a JPEG-shifted green through thresholds of 64 and 192, which any red
            // or blue band pixel fails. It samples mid-height at 5% and 95% of the width, for
            // example x=5 and x=95 on a 100 px avatar, so a crop reaching past the green middle
            // would put one sample on red or blue.
            assertTrue(greenAt(avatar.width / 20) && greenAt(avatar.width * 19 / 20))
        }
    }

    @Test
    fun aPanoramaMovedInTheCropFrameGivesASquareAvatar() {
        // 1200x100: covering the square frame takes about ten times the fitting scale, past the
        // zoom limit of five.
        val file = File(app.cacheDir, "panorama.png")
        // A single colour is enough, since only the squareness of the result is checked.
        val bitmap = Bitmap.createBitmap(1200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        openAccountPage().use { scenario ->
            val avatar = confirmAvatarCrop(scenario, file) { rule.onRoot().performTouchInput { swipeLeft() } }
            // The swipeLeft passed as inFrame pans the over-wide picture before confirming, and
            // the saved avatar must still be square.
            assertEquals(avatar.width, avatar.height)
        }
    }

    @Test
    fun favoriteShowsInFavoritesOpensItsChatAndRemovingItEmptiesTheList() {
        // What the chat's favorite action stores for a TA message.
        FavoriteStore.add(app, Favorite(content = "晚安，明天见", conversationId = "c1", conversationTitle = "小雪", role = "assistant"))
        // The favorite is added before launch, so the list already contains it when first opened.
        openAccountPage().use { scenario ->
            rule.onNodeWithText("我的收藏").performClick()
            rule.onNodeWithText("晚安，明天见").performClick()
            scenario.onActivity {
                val entry = it.navController!!.currentBackStackEntry!!
                assertEquals("chat/{conversationId}", entry.destination.route)
                assertEquals("c1", entry.arguments?.getString("conversationId"))
                // Popping back from the chat returns to the favorites list, which the next line
                // checks.
                it.navController!!.popBackStack()
            }
            rule.onNodeWithText("晚安，明天见").assertExists()
            // The trash icon is matched by content description and opens a dialog titled 删除收藏. Its
            // 删除 button is a different node, matched by text.
            rule.onNodeWithContentDescription("删除").performClick()
            rule.onNodeWithText("删除收藏").assertExists()
            rule.onNodeWithText("删除").performClick()
            rule.onNodeWithText("晚安，明天见").assertDoesNotExist()
            // With the last favorite gone, the list shows its empty message.
            rule.onNodeWithText("收藏不存在或已被删除").assertExists()
            assertTrue(FavoriteStore.getAll(app).isEmpty())
        }
    }
}
