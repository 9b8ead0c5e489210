/*
 * Hosts the whole app in one Compose tree. onCreate applies the dark-mode flag and the frame-rate
 * setting, then SolmeApp shows the splash. Once the splash reports finished, SolmeApp shows a
 * Scaffold whose bottom bar appears only on tab routes and whose NavHost maps string routes to
 * screens, handing each screen navigate and popBackStack lambdas. A notification's conversation
 * reaches its chat by two paths, and both wait for the splash: the launching intent's extra, and
 * pendingNotificationConvId, which onNewIntent sets and a LaunchedEffect keyed on it reads.
 * Dialogs and overlays composed after the Scaffold are drawn above it, and finishing the activity
 * calls MemoryScheduler.onAppExit.
 */
package com.renveren.solme

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.MemoryScheduler
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.ui.chat.BackdropSettingsScreen
import com.renveren.solme.ui.chat.BracketStyleSettingsScreen
import com.renveren.solme.ui.chat.ChatScreen
import com.renveren.solme.ui.chat.DiaryScreen
import com.renveren.solme.ui.chat.FriendHomeScreen
import com.renveren.solme.ui.chat.SEARCH_JUMP_MESSAGE_ID_KEY
import com.renveren.solme.ui.chat.SessionInstructionEditorScreen
import com.renveren.solme.ui.chat.TranslucentSettingsScreen
import com.renveren.solme.ui.chat.WorkspaceScreen
import com.renveren.solme.ui.circle.CircleScreen
import com.renveren.solme.ui.circle.CircleSettingsScreen
import com.renveren.solme.ui.circle.InteractionHistoryScreen
import com.renveren.solme.ui.circle.MomentDetailScreen
import com.renveren.solme.ui.components.BottomNavItem
import com.renveren.solme.ui.components.VersionCheckHost
import com.renveren.solme.ui.components.CropRequestHolder
import com.renveren.solme.ui.components.ImageCropScreen
import com.renveren.solme.ui.settings.FrameRateManager
import com.renveren.solme.ui.settings.FrameRateSettingsScreen
import com.renveren.solme.ui.settings.HomeBackdropSettingsScreen
import com.renveren.solme.ui.settings.SkillsManagementScreen
import com.renveren.solme.ui.settings.SupportScreen
import com.renveren.solme.ui.settings.ThemeSettingsScreen
import com.renveren.solme.ui.home.HomeScreen
import com.renveren.solme.ui.onboarding.EntranceBgCache
import com.renveren.solme.ui.onboarding.EntranceCardAnchor
import com.renveren.solme.ui.onboarding.EntranceTransitionOverlay
import com.renveren.solme.ui.onboarding.OnboardingScreen
import com.renveren.solme.ui.profile.FavoritesScreen
import com.renveren.solme.ui.profile.ProfileScreen
import com.renveren.solme.ui.profile.favoriteChatRoute
import com.renveren.solme.ui.settings.ApiConfigEditScreen
import com.renveren.solme.ui.settings.EmbeddingConfigEditScreen
import com.renveren.solme.ui.settings.EmbeddingConfigListScreen
import com.renveren.solme.ui.settings.LocalModelSetupScreen
import com.renveren.solme.ui.settings.ModelManagerScreen
import com.renveren.solme.ui.settings.ProactiveSettingsScreen
import com.renveren.solme.ui.settings.AboutScreen
import com.renveren.solme.ui.settings.SettingsScreen
import com.renveren.solme.ui.settings.TaMigrationScreen
import com.renveren.solme.ui.settings.ShareLogsItem
import com.renveren.solme.ui.settings.WebSearchSettingsScreen
import com.renveren.solme.ui.settings.memorySettingsGraph
import com.renveren.solme.ui.settings.memorySettingsRoute
import com.renveren.solme.ui.starmap.StarMapScreen
import com.renveren.solme.ui.ta.CreateTaScreen
import com.renveren.solme.ui.ta.TaListScreen
import com.renveren.solme.ui.splash.SplashScreen
import com.renveren.solme.ui.theme.SolmeTheme
import com.renveren.solme.ui.theme.ThemeManager
import com.renveren.solme.ui.usage.UsageScreen
import kotlinx.coroutines.launch

/**
 * The app's one activity: the splash, then the tabs of [BottomNavItem] and the screens they open.
 * A notification starts or re-enters it with the extra "conversationId", which opens that chat.
 */
class MainActivity : ComponentActivity() {

    /** A conversation id from a notification tap while the activity runs; consumed once navigated. */
    var pendingNotificationConvId by mutableStateOf<String?>(null)
        /**
         * Because it is Compose state, each change recomposes SolmeApp and restarts the
         * LaunchedEffect keyed on it. Inside this class only onNewIntent and
         * consumePendingNotificationConvId write it.
         */
        private set

    /** The NavController of the running NavHost (tests and the start read it). */
    var navController: NavHostController? = null
        /**
         * SolmeApp reassigns this on every composition, before the splash check, so it holds the
         * remembered controller even while the splash is up. It stays null until setContent first
         * composes SolmeApp.
         */
        private set

    /**
     * Resets the id to null so that a later tap for the same conversation is a real state change.
     * mutableStateOf ignores a write of an equal value, so without the reset the effect keyed on
     * this id would not restart and the second tap would open nothing.
     */
    fun consumePendingNotificationConvId() {
        pendingNotificationConvId = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the first composition already sees the current night-mode
        // configuration; onConfigurationChanged keeps ThemeManager current after that.
        ThemeManager.updateSystemDark(resources.configuration)
        FrameRateManager.applyToActivity(this)
        // The activity passes itself in so that SolmeApp can read pendingNotificationConvId and
        // publish its NavController back onto the activity.
        setContent {
            SolmeTheme {
                SolmeApp(this)
            }
        }
    }

    /**
     * Runs when an intent is delivered to the already running activity instead of creating a new
     * instance. Only a non-null extra overwrites the pending id, so an intent without
     * "conversationId" leaves any id not yet consumed in place.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("conversationId")?.let { pendingNotificationConvId = it }
    }

    override fun onDestroy() {
        // Leaving the app (not a rotation): the memory's flush on exit.
        if (isFinishing) MemoryScheduler.onAppExit()
        super.onDestroy()
    }

    /**
     * Android calls this only for configuration changes the activity handles itself rather than
     * being recreated. onCreate does not run again in that case, so the dark-mode flag has to be
     * refreshed here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeManager.updateSystemDark(newConfig)
    }

    /** Opens the tab [route] as the bottom bar does: each tab keeps its own stack. */
    private fun openTab(navController: NavHostController, route: String) {
        // Popping up to the graph's start destination (Messages) with saveState stores the stack
        // of the tab being left. restoreState brings back the target tab's saved stack, and
        // launchSingleTop avoids a second copy when the tab is already on top. Example: Profile,
        // then settings, then settings/theme, then tap Messages: the settings entries are saved
        // under Profile, and tapping Profile later restores settings/theme.
        navController.navigate(route) {
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    /**
     * All app-level UI state lives here as remembered values, and the effects are declared before
     * the splash's early return, so they are registered during the splash and re-run when
     * showSplash flips. After the splash, composition order sets the drawing order: Scaffold, then
     * the entrance overlay, then the version check, then the orphan-data dialog.
     */
    @Composable
    private fun SolmeApp(activity: MainActivity) {
        val context = LocalContext.current
        // Stays true until SplashScreen calls onSplashFinished. Most effects below are keyed on
        // it, so hiding the splash is what triggers intent navigation and the onboarding check.
        val showSplash = remember { mutableStateOf(true) }
        val navController = rememberNavController()
        // rememberNavController returns the same instance on every recomposition, so after the
        // first pass this is a plain reassignment of the same object.
        activity.navController = navController
        val showOrphanDialog = remember { mutableStateOf(false) }
        // While true, tapping outside the dialog is ignored and both buttons are disabled, so the
        // dialog cannot be closed partway through a delete.
        val deletingOrphan = remember { mutableStateOf(false) }
        // Set true only by the onboarding's onFinished and set back to false by the overlay's own
        // onFinished.
        val showEntrance = remember { mutableStateOf(false) }
        // The scope is tied to SolmeApp's composition. The coroutines launched from click handlers
        // here (opening a TA chat, resetting a conversation, deleting orphan data) are cancelled
        // if SolmeApp leaves composition.
        val scope = rememberCoroutineScope()

        // Keyed on Unit, so it runs once and not again when the splash hides. It receives
        // showOrphanDialog and may set it while the splash is still up. The dialog itself is
        // composed only after the splash's early return, so it appears once the splash is gone.
        LaunchedEffect(Unit) { checkOrphanDataOnStart(context, showOrphanDialog) }
        // Cold start: the launching intent's extra, once the splash is gone.
        LaunchedEffect(showSplash.value) { navigateFromIntentExtra(activity, navController, showSplash) }
        // Warm start: onNewIntent's id, at once or after the splash.
        LaunchedEffect(showSplash.value, activity.pendingNotificationConvId) {
            // The effect also starts while the splash is showing. An id that arrives then is left
            // pending, and when showSplash turns false the key change restarts this effect, which
            // then navigates.
            if (!showSplash.value) consumePendingNotification(activity, navController)
        }

        // First run: the onboarding once the splash is gone, until it is walked through.
        LaunchedEffect(showSplash.value) {
            // Read again on every splash change, but only the splash-gone case navigates.
            // launchSingleTop keeps a second onboarding entry from stacking if the route is
            // already on top.
            if (!showSplash.value && !FirstRunFlag.isOnboardingDone(context)) {
                navController.navigate("onboarding") { launchSingleTop = true }
            }
        }

        // The NavHost is not composed while the splash shows, so its graph is not set yet. That is
        // why the navigation effects above act only once showSplash is false.
        if (showSplash.value) {
            SplashScreen(onSplashFinished = { showSplash.value = false })
            return
        }

        // This is state-backed, so the bottom bar and the unread recount below recompose whenever
        // the top back-stack entry changes.
        val backStack by navController.currentBackStackEntryAsState()
        // Null before the NavHost reports its first entry; no tab route matches null, so the
        // bottom bar stays hidden until then.
        val currentRoute = backStack?.destination?.route
        // The Messages tab's badge: unread messages of the conversations shown there.
        val unreadTotal = remember { mutableIntStateOf(0) }
        // Recounted on every route change, so coming back from a chat refreshes the badge even
        // when no change notification was sent.
        LaunchedEffect(currentRoute) { unreadTotal.intValue = DataStore.getTotalUnreadCount(context) }
        LaunchedEffect(Unit) {
            // Collects for as long as the post-splash part of SolmeApp stays composed, and
            // recounts on each conversationChanged emission.
            DataChangeNotifier.conversationChanged.collect { unreadTotal.intValue = DataStore.getTotalUnreadCount(context) }
        }
        Scaffold(
            bottomBar = {
                if (BottomNavItem.items.any { it.route == currentRoute }) {
                    NavigationBar {
                        // The order of BottomNavItem.items is the order in the bar. Clicks go
                        // through openTab so that each tab's stack is saved and restored instead
                        // of piling up.
                        BottomNavItem.items.forEach { item ->
                            NavigationBarItem(
                                selected = currentRoute == item.route,
                                onClick = { openTab(navController, item.route) },
                                icon = {
                                    if (item == BottomNavItem.Messages && unreadTotal.intValue > 0) {
                                        // Only the Messages tab gets a badge, and only for a count
                                        // above zero. The number is printed as is, so 127 shows
                                        // "127" with no cap.
                                        BadgedBox(badge = { Badge { Text("${unreadTotal.intValue}") } }) {
                                            Icon(item.icon, contentDescription = item.label)
                                        }
                                    } else {
                                        Icon(item.icon, contentDescription = item.label)
                                    }
                                },
                                label = { Text(item.label) }
                            )
                        }
                    }
                }
            }
        ) { padding ->
            NavHost(
                navController = navController,
                startDestination = BottomNavItem.Messages.route,
                modifier = Modifier.padding(padding)
            ) {
                // Messages is the NavHost's start destination, so openTab's popUpTo always unwinds
                // to this entry.
                composable(BottomNavItem.Messages.route) {
                    // The chat is pushed with a plain navigate on top of the current stack, not
                    // through openTab, so back returns to the list.
                    HomeScreen(onOpenConversation = { navController.navigate("chat/${it.id}") })
                }
                // openTaConversation is called inside a coroutine of the remembered scope, not
                // directly in the click handler.
                composable(BottomNavItem.Tas.route) {
                    TaListScreen(
                        onStartChat = { ta -> scope.launch { openTaConversation(navController, context, ta) } },
                        onCreateTa = { navController.navigate("create_ta") }
                    )
                }
                // Both back and a finished creation just pop. The crop screen is opened by route
                // only; it takes its input from CropRequestHolder.
                composable("create_ta") {
                    CreateTaScreen(
                        onBack = { navController.popBackStack() },
                        onCreated = { navController.popBackStack() },
                        onNavigateToCrop = { navController.navigate("image_crop") }
                    )
                }
                // A missing argument becomes an empty id through orEmpty rather than null, here
                // and in the other conversation routes below.
                composable("chat/{conversationId}") { entry ->
                    val conversationId = entry.arguments?.getString("conversationId").orEmpty()
                    // A search result picked in chat_search comes back through this entry's saved state.
                    val searchJump by entry.savedStateHandle.getStateFlow<String?>(SEARCH_JUMP_MESSAGE_ID_KEY, null).collectAsState()
                    // searchJump is passed down until ChatScreen reports it handled. Writing null
                    // back to the key then keeps the same jump from replaying when this entry
                    // recomposes or is returned to.
                    ChatScreen(
                        conversationId = conversationId,
                        onBack = { navController.popBackStack() },
                        onOpenFriendHome = { navController.navigate("friend_home/$it") },
                        onOpenSearch = { navController.navigate("chat_search/$conversationId") },
                        onOpenStickerPacks = { navController.navigate("sticker_packs") },
                        onOpenDiary = { navController.navigate("diary/$conversationId") },
                        onOpenSessionInstruction = { navController.navigate("chat_session_instruction/$conversationId") },
                        scrollToMessageId = searchJump,
                        onScrollToMessageHandled = { entry.savedStateHandle[SEARCH_JUMP_MESSAGE_ID_KEY] = null }
                    )
                }
                // Message search, opened from the chat; a picked result goes back to the chat with its id.
                composable("chat_search/{conversationId}") { entry ->
                    com.renveren.solme.ui.chat.ChatSearchScreen(
                        conversationId = entry.arguments?.getString("conversationId").orEmpty(),
                        onBack = { navController.popBackStack() },
                        onOpenMessage = { messageId ->
                            navController.previousBackStackEntry?.savedStateHandle
                                ?.set(com.renveren.solme.ui.chat.SEARCH_JUMP_MESSAGE_ID_KEY, messageId)
                            navController.popBackStack()
                        }
                    )
                }
                // Sticker packs (create, rename, import, edit), opened from the chat's sticker settings and the settings page.
                composable("sticker_packs") {
                    com.renveren.solme.ui.settings.StickerPackListScreen(onBack = { navController.popBackStack() })
                }
                // The TA profile, opened from the chat avatar with the conversation id.
                composable("friend_home/{conversationId}") { entry ->
                    val conversationId = entry.arguments?.getString("conversationId").orEmpty()
                    // Deleting the TA pops back to the Messages route with inclusive false, which
                    // removes everything above the list but keeps the list itself. The workspace
                    // folder name is URI-encoded so that characters such as "/" or spaces stay
                    // inside the single {folderName} segment; Navigation decodes the argument
                    // again when filling it.
                    FriendHomeScreen(
                        conversationId = conversationId,
                        onBack = { navController.popBackStack() },
                        onOpenChatSettings = { navController.navigate("chat_backdrop/$conversationId") },
                        onOpenMemorySettings = { navController.navigate(memorySettingsRoute(conversationId)) },
                        onOpenStarMap = { navController.navigate("starmap/$conversationId") },
                        onTaDeleted = { navController.popBackStack(BottomNavItem.Messages.route, false) },
                        onNavigateToCrop = { navController.navigate("image_crop") },
                        onOpenCircle = { navController.navigate("circle/$conversationId") },
                        onOpenProactiveSettings = { navController.navigate("proactive_settings/$conversationId") },
                        onOpenWorkspace = { navController.navigate("workspace/${android.net.Uri.encode(it)}") },
                        onResetConversation = { scope.launch { resetConversationAndNavigate(navController, context, conversationId) } }
                    )
                }
                // A tab destination. The screens it opens (favorites, circle, settings, usage) are
                // pushed onto this tab's stack, which openTab saves when the user switches tabs.
                composable(BottomNavItem.Profile.route) {
                    ProfileScreen(
                        onOpenFavorites = { navController.navigate("favorites") },
                        onOpenCircle = { navController.navigate("circle") },
                        onOpenSettings = { navController.navigate("settings") },
                        onOpenUsage = { navController.navigate("usage") },
                        onNavigateToCrop = { navController.navigate("image_crop") }
                    )
                }
                composable("starmap/{conversationId}") { entry ->
                    StarMapScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack = { navController.popBackStack() })
                }
                composable("usage") { UsageScreen(onBack = { navController.popBackStack() }) }
                // The circle: the global feed from the account page, a TA's read-only feed from its profile.
                composable("circle") {
                    // Unlike the per-conversation route below, this one passes no onOpenSettings,
                    // so the feed opened from the account page gets none from here.
                    CircleScreen(
                        conversationId = "",
                        isReadOnly = false,
                        onBack = { navController.popBackStack() },
                        onNavigateToDetail = { navController.navigate("moment_detail/$it") },
                        onOpenHistory = { navController.navigate("circle_history") }
                    )
                }
                composable("circle/{conversationId}") { entry ->
                    CircleScreen(
                        conversationId = entry.arguments?.getString("conversationId").orEmpty(),
                        isReadOnly = true,
                        onBack = { navController.popBackStack() },
                        onNavigateToDetail = { navController.navigate("moment_detail/$it") },
                        onOpenHistory = { navController.navigate("circle_history") },
                        onOpenSettings = { navController.navigate("circle_settings/${entry.arguments?.getString("conversationId").orEmpty()}") }
                    )
                }
                composable("circle_settings/{conversationId}") { entry ->
                    CircleSettingsScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack = { navController.popBackStack() })
                }
                // Reached from both circle feeds and from the interaction history, always with a
                // plain push, so back returns to whichever screen opened it.
                composable("moment_detail/{momentId}") { entry ->
                    MomentDetailScreen(
                        momentId = entry.arguments?.getString("momentId").orEmpty(),
                        onBack = { navController.popBackStack() }
                    )
                }
                composable("circle_history") {
                    InteractionHistoryScreen(
                        onBack = { navController.popBackStack() },
                        onOpenMomentDetail = { navController.navigate("moment_detail/$it") }
                    )
                }
                // A conversation's proactive message settings, opened from the TA profile.
                composable("proactive_settings/{conversationId}") { entry ->
                    ProactiveSettingsScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack = { navController.popBackStack() })
                }
                composable("onboarding") {
                    // onConfigureApi pushes the API editor above the onboarding, so popping the
                    // editor lands back here. On finish, the entrance overlay starts over the
                    // Profile tab, which openTab has just opened.
                    OnboardingScreen(
                        onConfigureApi = { navController.navigate("api_config_edit") },
                        onFinished = {
                            // The onboarding goes off first, so the tab's pop saves no stack under Messages.
                            navController.popBackStack()
                            openTab(navController, BottomNavItem.Profile.route)
                            showEntrance.value = true
                        }
                    )
                }
                // Pushed from the Profile tab. Its sub-screens are pushed in turn, so back walks
                // them in reverse order and ends on Profile.
                composable("settings") {
                    SettingsScreen(
                        onBack = { navController.popBackStack() },
                        onOpenModels = { navController.navigate("model_manager") },
                        onOpenEmbeddings = { navController.navigate("embedding_configs") },
                        onOpenWebSearch = { navController.navigate("web_search_settings") },
                        onOpenSkills = { navController.navigate("settings/skills") },
                        onOpenStickers = { navController.navigate("sticker_packs") },
                        logsItem = { ShareLogsItem() },
                        onOpenTheme = { navController.navigate("settings/theme") },
                        onOpenHomeBackdrop = { navController.navigate("settings/home_backdrop") },
                        onOpenFrameRate = { navController.navigate("settings/frame_rate") },
                        onOpenTaMigration = { navController.navigate("settings/ta_migration") },
                        onOpenAbout = { navController.navigate("settings/about") }
                    )
                }
                composable("model_manager") {
                    // A null id opens the editor for a new config with no query. Otherwise the id
                    // goes into the configId query: id "abc" gives "api_config_edit?configId=abc",
                    // and null gives "api_config_edit".
                    ModelManagerScreen(
                        onBack = { navController.popBackStack() },
                        onEditConfig = { id -> navController.navigate(if (id == null) "api_config_edit" else "api_config_edit?configId=$id") },
                        onLocalSetup = { navController.navigate("local_model_setup") }
                    )
                }
                // configId is an optional, nullable query argument that defaults to null. That
                // lets the bare "api_config_edit" route match this destination too, and the screen
                // then receives null.
                composable(
                    "api_config_edit?configId={configId}",
                    arguments = listOf(navArgument("configId") { type = NavType.StringType; nullable = true; defaultValue = null })
                ) { entry ->
                    ApiConfigEditScreen(configId = entry.arguments?.getString("configId"), onBack = { navController.popBackStack() })
                }
                composable("local_model_setup") {
                    // The setup screen hands back a config instead of storing it. It is written
                    // through DataStore.saveApiConfig here before the pop.
                    LocalModelSetupScreen(
                        onBack = { navController.popBackStack() },
                        onSave = { config ->
                            DataStore.saveApiConfig(context, config)
                            navController.popBackStack()
                        }
                    )
                }
                composable("embedding_configs") {
                    // Same pattern as the model manager: a null id means a new embedding config,
                    // any other id goes into the configId query.
                    EmbeddingConfigListScreen(
                        onBack = { navController.popBackStack() },
                        onEditConfig = { id -> navController.navigate(if (id == null) "embedding_config_edit" else "embedding_config_edit?configId=$id") }
                    )
                }
                // Same optional nullable query argument as the API config editor, so
                // "embedding_config_edit" with no query also matches.
                composable(
                    "embedding_config_edit?configId={configId}",
                    arguments = listOf(navArgument("configId") { type = NavType.StringType; nullable = true; defaultValue = null })
                ) { entry ->
                    EmbeddingConfigEditScreen(configId = entry.arguments?.getString("configId"), onBack = { navController.popBackStack() })
                }
                composable("web_search_settings") {
                    WebSearchSettingsScreen(onBack = { navController.popBackStack() })
                }
                composable("favorites") {
                    // favoriteChatRoute can return null; the tap then navigates nowhere.
                    FavoritesScreen(
                        onBack = { navController.popBackStack() },
                        onOpenDetail = { id -> favoriteChatRoute(context, id)?.let { navController.navigate(it) } }
                    )
                }
                // The memory settings destinations come from their own builder. The friend profile
                // reaches them through memorySettingsRoute with a conversation id.
                memorySettingsGraph(navController)
                // Settings extras
                composable("settings/skills") { SkillsManagementScreen(onBack = { navController.popBackStack() }) }
                composable("settings/ta_migration") { TaMigrationScreen(onBack = { navController.popBackStack() }) }
                composable("settings/about") {
                    AboutScreen(onBack = { navController.popBackStack() }, onSupport = { navController.navigate("settings/support") })
                }
                composable("settings/support") { SupportScreen(onBack = { navController.popBackStack() }) }
                composable("settings/theme") { ThemeSettingsScreen(onBack = { navController.popBackStack() }) }
                composable("settings/home_backdrop") { HomeBackdropSettingsScreen(onBack = { navController.popBackStack() }) }
                composable("settings/frame_rate") { FrameRateSettingsScreen(onBack = { navController.popBackStack() }) }
                // The screens around a chat, each keyed by its conversation.
                composable("chat_backdrop/{conversationId}") { entry ->
                    val conversationId = entry.arguments?.getString("conversationId").orEmpty()
                    BackdropSettingsScreen(
                        conversationId = conversationId,
                        onBack = { navController.popBackStack() },
                        onNavigateToCrop = { navController.navigate("image_crop") },
                        onBubbleTranslucentClick = { navController.navigate("chat_translucent/$conversationId") },
                        onBracketStyleClick = { navController.navigate("chat_bracket_style/$conversationId") }
                    )
                }
                composable("chat_translucent/{conversationId}") { entry ->
                    TranslucentSettingsScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack = { navController.popBackStack() })
                }
                composable("chat_bracket_style/{conversationId}") { entry ->
                    BracketStyleSettingsScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack = { navController.popBackStack() })
                }
                composable("image_crop") {
                    // The request is taken once; without one there is nothing to crop.
                    val request = remember { CropRequestHolder.consume() }
                    // With no request, for example when this destination is composed again after
                    // the holder was already consumed, the screen pops itself from an effect
                    // rather than during composition.
                    if (request == null) {
                        LaunchedEffect(Unit) { navController.popBackStack() }
                    } else {
                        // On both paths the request's own callback runs first, then the crop
                        // screen is popped, returning to the screen that asked for the crop.
                        ImageCropScreen(
                            imageUri = request.imageUri,
                            onCropConfirmed = { bitmap ->
                                request.onCropConfirmed(bitmap)
                                navController.popBackStack()
                            },
                            onBack = {
                                request.onBack()
                                navController.popBackStack()
                            },
                            aspectRatio = request.cropAspectRatio
                        )
                    }
                }
                composable("chat_session_instruction/{conversationId}") { entry ->
                    SessionInstructionEditorScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack = { navController.popBackStack() })
                }
                // folderName arrives decoded from the segment that friend_home encoded, so it can
                // differ from the raw text in the route.
                composable("workspace/{folderName}") { entry ->
                    WorkspaceScreen(entry.arguments?.getString("folderName").orEmpty(), onBack = { navController.popBackStack() })
                }
                composable("diary/{conversationId}") { entry ->
                    DiaryScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack = { navController.popBackStack() })
                }
            }
        }

        // After the onboarding: the fly-in onto the account page.
        if (showEntrance.value) {
            // Composed after the Scaffold, so it is drawn over it. When it finishes it hides
            // itself and resets EntranceCardAnchor and EntranceBgCache.
            EntranceTransitionOverlay(
                onReveal = { },
                onFinished = {
                    showEntrance.value = false
                    EntranceCardAnchor.reset()
                    EntranceBgCache.clear()
                }
            )
        }

        // Composed only after the splash. The installed version code is read once per composition
        // lifetime, and the long code is narrowed with toInt, which keeps only its low 32 bits.
        VersionCheckHost(
            localVersionCode = remember {
                androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(
                    context.packageManager.getPackageInfo(context.packageName, 0)
                ).toInt()
            }
        )

        // Drawn last, above the overlay and the Scaffold. While deletingOrphan is true, outside
        // taps and both buttons do nothing. The delete coroutine receives both flags.
        if (showOrphanDialog.value) {
            AlertDialog(
                onDismissRequest = { if (!deletingOrphan.value) showOrphanDialog.value = false },
                title = { Text("发现残留数据") },
                text = {
                    if (deletingOrphan.value) CircularProgressIndicator()
                    else Text("没有任何 TA，但 /sdcard/Solme 下还留有工作区数据。是否删除？")
                },
                confirmButton = {
                    TextButton(
                        enabled = !deletingOrphan.value,
                        onClick = {
                            deletingOrphan.value = true
                            scope.launch { deleteOrphanSolmeAndNotify(context, deletingOrphan, showOrphanDialog) }
                        }
                    ) { Text("删除") }
                },
                dismissButton = {
                    TextButton(
                        enabled = !deletingOrphan.value,
                        onClick = { showOrphanDialog.value = false }
                    ) { Text("保留") }
                }
            )
        }
    }
}
