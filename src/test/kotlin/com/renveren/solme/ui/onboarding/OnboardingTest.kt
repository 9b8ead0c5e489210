/*
 * Robolectric Compose tests that walk MainActivity's first-run onboarding: welcome page, profile
 * fields, API page, keep-alive page, background choice and entry into the tabs. The helpers build
 * on one another, since walkToKeepAlive calls walkToApiPage, and each click assumes the previous
 * page is showing, so the order of steps matters. System behaviour is reached through Robolectric
 * shadows: the application shadow yields the settings intent the app started, and the PowerManager
 * shadow grants the battery-optimisation exemption. Results are checked on screen, in the
 * NavController destination, and in UserProfileManager and FirstRunFlag.
 */
package com.renveren.solme.ui.onboarding

import android.app.Application
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.data.user.UserProfileManager
import com.renveren.solme.ui.components.BottomNavItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class OnboardingTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Launches the app and lets the splash go by. */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { rule.mainClock.advanceTimeBy(300) }

    /** From the welcome page to the API page, entering only a nickname (and a signature if given). */
    private fun walkToApiPage(signature: String = "") {
        rule.onNodeWithText("开始").performClick()
        // Text fields are addressed by their order in the semantics tree. Index 0 takes the
        // nickname and index 2 the signature, while the field at index 1 is left untouched.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("小满")
        // With the default empty signature only the nickname is entered.
        if (signature.isNotEmpty()) fields[2].performTextInput(signature)
        rule.onNodeWithText("下一步").performClick()
    }

    /** On to the keep-alive page, skipping the API. */
    private fun walkToKeepAlive(signature: String = "") {
        walkToApiPage(signature)
        // 跳过 leaves the API page without saving any model configuration.
        rule.onNodeWithText("跳过").performClick()
    }

    /**
     * Moving to STARTED and then RESUMED brings the activity back to the foreground as after the
     * system settings screen, so whatever the page does on return runs before the next click.
     */
    private fun resume(scenario: ActivityScenario<MainActivity>) {
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun firstRunWalksOntoTheAccountPageAndLaterRunsGoStraightToTheTabs() {
        launch().use { scenario ->
            walkToKeepAlive(signature = "今天也要开心")
            // Keep-alive: "next" asks the system for the battery-optimisation exemption ...
            rule.onNodeWithText("下一步").performClick()
            // nextStartedActivity takes the next intent the application started. The page must
            // have started the battery-optimisation request with a package: URI that names this
            // app.
            val asked = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
            assertEquals("package:${app.packageName}", asked.dataString)
            // ... which the user grants; back in the app, "next" goes on.
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            resume(scenario)
            rule.onNodeWithText("下一步").performClick()
            rule.onNodeWithText("进入 Solme").performClick()
            // Advancing the test clock by 4000 ms plays out the entrance timing without any real
            // waiting.
            rule.mainClock.advanceTimeBy(4000)

            // The entrance overlay is gone and the account page shows what was entered.
            rule.onNodeWithText("小满").assertExists()
            rule.onNodeWithText("今天也要开心").assertExists()
            scenario.onActivity { assertEquals(BottomNavItem.Profile.route, it.navController?.currentDestination?.route) }
            assertEquals("小满", UserProfileManager.getNickname(app))
            // The stored done flag lets the second launch below skip the onboarding.
            assertTrue(FirstRunFlag.isOnboardingDone(app))

            // Each tab opens its own screen: the conversation list (under its title), then the account page again.
            rule.onNodeWithText("消息").performClick()
            rule.onNodeWithText("Solme").assertExists()
            scenario.onActivity { assertEquals(BottomNavItem.Messages.route, it.navController?.currentDestination?.route) }
            rule.onNodeWithText("我").performClick()
            rule.onNodeWithText("今天也要开心").assertExists()
        }
        // The second launch in the same test sees the stored flag and profile, so it must open on
        // the Messages tab and show no 开始 button.
        launch().use { scenario ->
            scenario.onActivity { assertEquals(BottomNavItem.Messages.route, it.navController?.currentDestination?.route) }
            rule.onNodeWithText("开始").assertDoesNotExist()
        }
    }

    @Test
    fun apiConfiguredFromTheOnboardingIsStoredAndTheOnboardingGoesOn() {
        launch().use { scenario ->
            walkToApiPage()
            rule.onNodeWithText("去配置").performClick()
            // 去配置 leaves the onboarding for the API config editor, whose route pattern carries an
            // optional configId query argument.
            scenario.onActivity { assertEquals("api_config_edit?configId={configId}", it.navController?.currentDestination?.route) }
            // Fields are matched by label text combined with the ability to take text, so the
            // order of the editor's fields does not matter.
            rule.onNode(hasSetTextAction() and hasText("Base URL")).performTextInput("http://127.0.0.1:1")
            rule.onNode(hasSetTextAction() and hasText("模型名称")).performTextInput("stand-in-chat")
            rule.onNodeWithText("保存").performClick()

            // The saved config must become the default one, because getDefaultApiConfig is what is
            // read back.
            assertEquals("stand-in-chat", DataStore.getDefaultApiConfig(app)?.modelName)
            // Back in the onboarding, on its next step.
            rule.onNodeWithText("让 TA 随时找到你").assertExists()
            // After saving, navigation returns to the onboarding route with the step after the API
            // page showing.
            scenario.onActivity { assertEquals("onboarding", it.navController?.currentDestination?.route) }
        }
    }

    @Test
    fun blankNicknameIsRefused() {
        launch().use {
            rule.onNodeWithText("开始").performClick()
            // Whitespace alone must count as blank, so with three spaces 下一步 has to stay disabled.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("   ")
            // The click is still sent to the disabled button. The next two lines confirm it did
            // nothing: the API page title is absent and no nickname was stored.
            rule.onNodeWithText("下一步").assertIsNotEnabled().performClick()
            rule.onNodeWithText("连接 AI 模型").assertDoesNotExist()
            assertEquals("", UserProfileManager.getNickname(app))
        }
    }

    @Test
    fun keepAliveNotGrantedAsksForConfirmationBeforeGoingOn() {
        launch().use { scenario ->
            walkToKeepAlive()
            rule.onNodeWithText("下一步").performClick()
            // No exemption is granted in this test, so after the request and the resume the app is
            // still under battery optimisation.
            resume(scenario)
            // Still optimised: the second "next" asks whether it was set up.
            rule.onNodeWithText("下一步").performClick()
            rule.onNodeWithText("设置好了吗？").assertExists()
            // Answering 已设置 moves on to the background page even though the exemption was never
            // granted.
            rule.onNodeWithText("已设置").performClick()
            rule.onNodeWithText("选一张背景").assertExists()
        }
    }
}
