/*
 * Lays out a scrolling TA profile page over a stretchable banner. From it the user can change the
 * avatar, background, name, signature, model, tool and skill switches, and can reset or delete the
 * TA. Page data lives in remembered holders that other functions fill in place: the reload
 * collector, loadHeroSubtitleState for the signature and disabled flag, and loadInstalledSkills
 * for skills. Edits write to storage, mostly through saver helpers, and then update the matching
 * holder; boolean show flags open each dialog. Three Animatables drive the circle transition, and
 * a NestedScrollConnection turns overscroll at the top into extra banner height.
 */
package com.renveren.solme.ui.chat

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.renveren.solme.R
import com.renveren.solme.agent.ToolRegistry
import com.renveren.solme.agent.tools.AppUsageTool
import com.renveren.solme.agent.skills.SkillInfo
import com.renveren.solme.agent.skills.SkillsManager
import com.renveren.solme.data.local.SignatureStore
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.usage.AppUsageTracker
import com.renveren.solme.data.usage.UsageStatsHelper
import com.renveren.solme.ui.components.AvatarRefresh
import com.renveren.solme.ui.components.CropRequestHolder
import com.renveren.solme.ui.components.SparkPill
import com.renveren.solme.ui.home.loadHeroSubtitleState
import com.renveren.solme.ui.settings.SettingsClickableItem
import com.renveren.solme.ui.settings.SettingsItem
import com.renveren.solme.ui.settings.SettingsSection
import com.renveren.solme.ui.settings.SettingsToggleItem
import com.renveren.solme.ui.ta.CheckRow
import com.renveren.solme.ui.ta.PickerDialog
import com.renveren.solme.ui.theme.LocalSolmeColors
import java.io.File
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TA 主页（从聊天页点 TA 头像进入，按会话 id）：背景横幅、头像、名字、签名 / 聊天时长交替的副标题、火花；
 * 下面是模型、背景、技能，以及聊天设置、记忆、星图、圈子入口（回调为 null 的入口不显示），最后是删除 TA。
 * 点背景换背景、点头像换头像（都经裁切页 onNavigateToCrop）、点名字改名字和签名；头像保存后经 AvatarRefresh 触发整体重读。
 */
@Composable
fun FriendHomeScreen(
    conversationId: String,
    onBack: () -> Unit,
    onTaDeleted: () -> Unit,
    onNavigateToCrop: () -> Unit,
    onOpenChatSettings: (() -> Unit)? = null,
    onOpenMemorySettings: (() -> Unit)? = null,
    onOpenStarMap: (() -> Unit)? = null,
    onOpenCircle: (() -> Unit)? = null,
    onOpenProactiveSettings: (() -> Unit)? = null,
    onOpenWorkspace: ((String) -> Unit)? = null,
    onResetConversation: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The root view is handed to runPullFeedback when a stretched banner is released.
    val rootView = LocalView.current
    // Saves, transitions and pull feedback run in this scope, which Compose cancels once the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val colors = LocalSolmeColors.current

    // These holders are passed as MutableState objects, not values, so loaders write into them
    // directly. The collector's argument list below follows reload's parameter order one for one.
    val conversation = remember { mutableStateOf<Conversation?>(null) }
    val ta = remember { mutableStateOf<TA?>(null) }
    val models = remember { mutableStateOf(emptyList<ApiConfig>()) }
    val editName = remember { mutableStateOf("") }
    val avatarPath = remember { mutableStateOf("") }
    val avatarOriginalPath = remember { mutableStateOf("") }
    val avatarVersion = remember { mutableIntStateOf(0) }
    val agentName = remember { mutableStateOf("") }
    val taBgUri = remember { mutableStateOf("") }
    // Bumped here on every built-in background choice, alongside the uri.
    val taBgVersion = remember { mutableIntStateOf(0) }
    val chatDurationMillis = remember { mutableStateOf(0L) }
    val sparkEnabled = remember { mutableStateOf(false) }
    val sparkAlive = remember { mutableStateOf(false) }
    val sparkStreak = remember { mutableStateOf(0) }
    val loaded = remember { mutableStateOf(false) }
    // signature and taDisabled are filled by loadHeroSubtitleState, both on entry and after the
    // profile dialog saves.
    val signature = remember { mutableStateOf("") }
    val taDisabled = remember { mutableStateOf(false) }
    // Chooses the subtitle: true shows the signature and false shows the companion duration.
    // toggleSignatureSubPeriodically flips it.
    val showSignatureSub = remember { mutableStateOf(true) }
    val skills = remember { mutableStateOf(emptyList<SkillInfo>()) }
    // Bumped on every skill toggle. Each skill's remembered enabled flag is keyed on it, so the
    // flags are read again from SkillsManager.
    val skillsVersion = remember { mutableIntStateOf(0) }

    val showBgChooser = remember { mutableStateOf(false) }
    val showModelPicker = remember { mutableStateOf(false) }
    val showEditName = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val showReset = remember { mutableStateOf(false) }
    // Read once from AppUsageTool at first composition. Afterwards only the usage-level picker
    // changes it, and it writes AppUsageTool first.
    val usageLevel = remember { mutableStateOf(AppUsageTool.getPrivacyLevel(context)) }
    val showUsageLevel = remember { mutableStateOf(false) }

    // 首次收集即重读一次；之后每次头像保存完成（AvatarRefresh）再重读
    LaunchedEffect(conversationId) {
        // A new conversationId cancels this collection and starts one for the new id.
        AvatarRefresh.refreshTrigger.collect(
            FriendHomeScreenReloadCollector(
                context, conversationId, conversation, ta, models, editName, avatarPath, avatarOriginalPath,
                avatarVersion, agentName, taBgUri, taBgVersion, chatDurationMillis, sparkEnabled, sparkAlive,
                sparkStreak, loaded,
            )
        )
    }
    // Runs beside the reload effect, not after it. The subtitle state loads on the IO dispatcher,
    // then the installed skills are loaded into skills.
    LaunchedEffect(conversationId) {
        withContext(Dispatchers.IO) { loadHeroSubtitleState(context, conversationId, signature, taDisabled) }
        loadInstalledSkills(context, skills)
    }
    // Keyed on Unit, so the subtitle toggle starts once and keeps running until the screen leaves
    // composition, even across conversationId changes.
    LaunchedEffect(Unit) { toggleSignatureSubPeriodically(showSignatureSub) }

    // 圈子：圆形从头像处展开后进入圈子页，回到本页时收起
    val circleAnim = remember { Animatable(0f) }
    // avatarShift moves the avatar sideways through translationX, contentFade sets the scrolling
    // content's alpha, and circleAnim is the reveal circle's radius as a fraction of the screen
    // diagonal. They start at 0, 1 and 0.
    val avatarShift = remember { Animatable(0f) }
    val contentFade = remember { Animatable(1f) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // On ON_RESUME the overlay is closed only if the circle is at least partly open, so
        // ordinary resumes leave the page alone.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && circleAnim.value > 0f) {
                scope.closeCircleOverlay(circleAnim, avatarShift, contentFade)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The lifecycle owner and the observer are handed to ObserverRemovalDisposable as this
        // effect's result.
        ObserverRemovalDisposable(lifecycleOwner, observer)
    }
    // Target avatar offset in pixels for the transition. At density 3 it is −360 px, a shift to
    // the left.
    val circleAvatarTargetX = with(density) { -120.dp.toPx() }
    // Null when no circle callback is given, which hides the circle entry below. Otherwise the
    // transition and a separate 700 ms timer start together, so navigation fires 700 ms after the
    // tap regardless of the animation's length.
    val openCircle: (() -> Unit)? = onOpenCircle?.let { open ->
        {
            scope.runCircleTransition(avatarShift, circleAvatarTargetX, contentFade, circleAnim)
            scope.launch {
                delay(700)
                open()
            }
        }
    }

    // 选图后进裁切页：头像裁成正方形，背景裁成横幅比例；确认后在后台保存，完成时经 AvatarRefresh 重读
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val owner = ta.value?.id ?: return@rememberLauncherForActivityResult
        if (uri != null) {
            // The square-crop request is registered before onNavigateToCrop runs. A cancelled pick
            // (null uri) does neither.
            CropRequestHolder.request(
                CropRequestHolder.Request(
                    imageUri = uri,
                    onCropConfirmed = { cropped ->
                        AvatarRefresh.launch {
                            // owner is the TA id captured when the image came back, so the save
                            // targets that TA even if ta changes meanwhile. The original image is
                            // whatever OriginalHolder.consume() returns at confirm time.
                            AvatarSaver(context, owner, cropped, CropRequestHolder.OriginalHolder.consume(), conversationId).run()
                        }
                    },
                    onBack = {},
                    cropAspectRatio = 1f,
                )
            )
            onNavigateToCrop()
        }
    }
    // Unlike the avatar picker, this one needs no TA. The background is saved per conversation,
    // and saveTaBgBitmap receives the uri and version holders to update.
    val bgPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            CropRequestHolder.request(
                CropRequestHolder.Request(
                    imageUri = uri,
                    onCropConfirmed = { cropped ->
                        AvatarRefresh.launch { saveTaBgBitmap(context, conversationId, cropped, taBgUri, taBgVersion) }
                    },
                    onBack = {},
                    cropAspectRatio = 16f / 9f,
                )
            )
            onNavigateToCrop()
        }
    }

    // 在顶部继续下拉时拉伸背景横幅；松手后震动一次并弹回
    val bannerExtraPx = remember { mutableFloatStateOf(0f) }
    // Set when a release starts the spring-back; while it is true, further downward overscroll
    // adds no stretch. It goes to runPullFeedback together with the stretch holder.
    val pullFeedbackGiven = remember { mutableStateOf(false) }
    val pullConnection = remember {
        object : NestedScrollConnection {
            /**
             * Upward scroll first shrinks the stretch before the content moves, and never below
             * zero. Example: with a 30 px stretch and −50 px available, −30 px is used, the
             * stretch drops to 0, and the remaining −20 px scrolls the content.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (available.y < 0f && bannerExtraPx.floatValue > 0f) {
                    val used = maxOf(available.y, -bannerExtraPx.floatValue)
                    bannerExtraPx.floatValue += used
                    return Offset(0f, used)
                }
                return Offset.Zero
            }

            /**
             * Leftover downward scroll means the content is already at its top. Half of it becomes
             * stretch and all of it is reported as consumed, so 40 px leftover adds 20 px. Only
             * finger drags count, so fling leftovers never stretch.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (available.y > 0f && source == NestedScrollSource.UserInput && !pullFeedbackGiven.value) {
                    bannerExtraPx.floatValue += available.y * 0.5f
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            /**
             * On release with some stretch, the flag is set before the feedback launches, so a
             * second fling cannot launch it again. The fling velocity itself is left untouched.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (bannerExtraPx.floatValue > 0f && !pullFeedbackGiven.value) {
                    pullFeedbackGiven.value = true
                    scope.launch { runPullFeedback(rootView, bannerExtraPx, pullFeedbackGiven) }
                }
                return Velocity.Zero
            }
        }
    }

    val scrollState = rememberScrollState()
    // Reading floatValue here recomposes the page on every stretch change, which moves the banner,
    // panel and avatar together.
    val extraDp = with(density) { bannerExtraPx.floatValue.toDp() }

    Box(Modifier.fillMaxSize().background(colors.pageBg)) {
        // nestedScroll sits before verticalScroll. That makes the connection a parent of the
        // scroll, so it sees both pre-scroll and post-scroll deltas.
        Column(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = contentFade.value }
                .nestedScroll(pullConnection)
                .verticalScroll(scrollState)
        ) {
            // Banner, panel and avatar overlap in this box. The banner is 220 dp tall and the
            // panel starts at 208 dp, so the panel's rounded top covers the banner's last 12 dp.
            // The 96 dp avatar at 148 dp spans 148–244 dp and straddles that edge, and the panel's
            // 56 dp inner padding starts its text at 264 dp, below the avatar.
            Box(Modifier.fillMaxWidth()) {
                TaBackground(
                    taBgUri.value,
                    Modifier.fillMaxWidth().height(220.dp + extraDp).clickable { showBgChooser.value = true },
                )
                Column(
                    Modifier
                        .padding(top = 208.dp + extraDp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp, 18.dp, 0.dp, 0.dp))
                        .background(colors.pageBg)
                        .padding(top = 56.dp, bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Column(
                        Modifier.fillMaxWidth().clickable { showEditName.value = true }.padding(horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = agentName.value,
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(6.dp))
                        // The subtitle alternates with showSignatureSub. An empty signature shows
                        // the no-signature string.
                        Text(
                            text = if (showSignatureSub.value) {
                                signature.value.ifEmpty { stringResource(R.string.profile_no_signature) }
                            } else {
                                "已陪伴 " + AppUsageTracker.formatDuration(context, chatDurationMillis.value)
                            },
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Shown only when loadHeroSubtitleState has set the disabled flag.
                        if (taDisabled.value) {
                            Spacer(Modifier.height(4.dp))
                            Text("已停用", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                        }
                    }
                    // Waits for loaded, so the default not-alive, zero-streak values are never
                    // shown before the first reload.
                    if (sparkEnabled.value && loaded.value) {
                        Spacer(Modifier.height(10.dp))
                        SparkPill(alive = sparkAlive.value, streak = sparkStreak.value)
                    }
                    Spacer(Modifier.height(12.dp))
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        SettingsSection("TA") {
                            // Matches the TA's apiConfigId against the loaded models. No TA, no id
                            // or no match shows the not-selected label.
                            SettingsItem(
                                icon = Icons.Default.SmartToy,
                                title = "模型",
                                subtitle = models.value.firstOrNull { it.id == ta.value?.apiConfigId }?.name ?: "未选择",
                                onClick = { showModelPicker.value = true },
                            )
                            SettingsItem(
                                icon = Icons.Default.Wallpaper,
                                title = "主页背景",
                                subtitle = backgroundLabel(taBgUri.value),
                                onClick = { showBgChooser.value = true },
                            )
                            // Each optional entry appears only when its callback is given. The
                            // circle entry uses openCircle, so a tap runs the transition first.
                            onOpenChatSettings?.let {
                                SettingsItem(icon = Icons.Default.Settings, title = "聊天设置", subtitle = "", onClick = it)
                            }
                            onOpenMemorySettings?.let {
                                SettingsItem(icon = Icons.Default.Psychology, title = "记忆", subtitle = "", onClick = it)
                            }
                            onOpenStarMap?.let {
                                SettingsItem(icon = Icons.Default.AutoAwesome, title = "星图", subtitle = "", onClick = it)
                            }
                            openCircle?.let {
                                SettingsItem(icon = Icons.Default.People, title = stringResource(R.string.profile_circle), subtitle = "", onClick = it)
                            }
                            onOpenProactiveSettings?.let {
                                SettingsItem(icon = Icons.Default.Notifications, title = stringResource(R.string.notification_channel_proactive), subtitle = "", onClick = it)
                            }
                            // The workspace entry needs both a callback and a non-blank folder,
                            // and passes that folder on tap.
                            val folder = ta.value?.workspaceFolder.orEmpty()
                            if (onOpenWorkspace != null && folder.isNotBlank()) {
                                SettingsItem(icon = Icons.Default.Folder, title = "工作区", subtitle = folder, onClick = { onOpenWorkspace(folder) })
                            }
                        }
                        // Agent mode: the TA may call tools in the chat; each optional tool is switched here.
                        val agentEnabled = remember { mutableStateOf(MemoryConfig.isAgentEnabled(context, conversationId)) }
                        // Bumped on any tool toggle. Every tool's enabled flag is keyed on it, so
                        // all of them are read again from ToolRegistry.
                        val toolsVersion = remember { mutableIntStateOf(0) }
                        SettingsSection("Agent") {
                            SettingsToggleItem(
                                icon = Icons.Default.Build,
                                title = "Agent 模式",
                                subtitle = "让 TA 在聊天中调用工具",
                                checked = agentEnabled.value,
                                onCheckedChange = {
                                    MemoryConfig.setAgentEnabled(context, conversationId, it)
                                    agentEnabled.value = it
                                },
                            )
                            // Per-tool switches are listed only while agent mode is on.
                            if (agentEnabled.value) {
                                ToolRegistry.getAllTools().forEach { tool ->
                                    val enabled = remember(tool.name, toolsVersion.intValue) {
                                        ToolRegistry.isToolEnabled(context, conversationId, tool.name)
                                    }
                                    SettingsToggleItem(
                                        icon = Icons.Default.Build,
                                        title = tool.name,
                                        subtitle = tool.description,
                                        checked = enabled,
                                        onCheckedChange = {
                                            ToolRegistry.setToolEnabled(context, conversationId, tool.name, it)
                                            toolsVersion.intValue += 1
                                        },
                                    )
                                    // get_app_usage answers only with the system's usage access, at the chosen detail.
                                    if (tool.name == AppUsageTool.name && enabled) {
                                        SettingsItem(
                                            icon = Icons.Default.Build,
                                            title = "使用情况详细程度",
                                            subtitle = usageLevelLabel(usageLevel.value),
                                            onClick = { showUsageLevel.value = true },
                                        )
                                        // hasPermission is checked each time this row composes,
                                        // and the grant entry appears while usage access is
                                        // missing. It opens the system usage-access settings with
                                        // FLAG_ACTIVITY_NEW_TASK.
                                        if (!UsageStatsHelper.hasPermission(context)) {
                                            SettingsItem(
                                                icon = Icons.Default.Build,
                                                title = "授予使用情况访问权限",
                                                subtitle = "",
                                                onClick = { context.startActivity(Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // The whole skills section is hidden when no installed skills were loaded.
                        if (skills.value.isNotEmpty()) {
                            SettingsSection("技能") {
                                skills.value.forEach { skill ->
                                    val enabled = remember(skill.name, skillsVersion.intValue) {
                                        SkillsManager.isSkillEnabled(context, conversationId, skill.name)
                                    }
                                    SettingsToggleItem(
                                        icon = Icons.Default.AutoAwesome,
                                        title = skill.displayName,
                                        subtitle = skill.description,
                                        checked = enabled,
                                        onCheckedChange = {
                                            SkillsManager.setSkillEnabled(context, conversationId, skill.name, it)
                                            skillsVersion.intValue += 1
                                        },
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        // The reset entry needs onResetConversation. The delete entry is always
                        // listed, but its dialog opens only once a TA is loaded.
                        SettingsSection("") {
                            onResetConversation?.let {
                                SettingsClickableItem(title = "清空聊天记录", subtitle = "", onClick = { showReset.value = true })
                            }
                            SettingsClickableItem(title = "删除 TA", subtitle = "", onClick = { showDelete.value = true })
                        }
                    }
                }
                // Drawn after the panel, so it sits on top of it. The circle transition slides it
                // through avatarShift, and a tap opens the picker for images only.
                TaAvatar(
                    path = avatarPath.value,
                    name = agentName.value,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 148.dp + extraDp)
                        .graphicsLayer { translationX = avatarShift.value }
                        .clickable { avatarPicker.launch("image/*") },
                )
            }
        }
        // Outside the scrolling column, so the back button stays fixed at the top while the page
        // scrolls.
        IconButton(onClick = onBack, modifier = Modifier.statusBarsPadding().padding(4.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back), tint = Color.White)
        }

        // The overlay exists only while the circle is at least partly open.
        if (circleAnim.value > 0f) {
            // 圆心在头像中心，半径随 circleAnim 从 0 扩到屏幕对角线
            val centerY = with(density) { (148.dp + 48.dp).toPx() } + bannerExtraPx.floatValue - scrollState.value
            val fraction = circleAnim.value
            // Radius is the screen diagonal times fraction. At fraction 1 the circle covers every
            // corner from any centre inside the screen.
            val revealShape = GenericShape { size, _ ->
                addOval(Rect(Offset(size.width / 2f, centerY), hypot(size.width, size.height) * fraction))
            }
            Box(Modifier.fillMaxSize().clip(revealShape).background(colors.pageBg))
        }
    }

    if (showBgChooser.value) {
        AlertDialog(
            onDismissRequest = { showBgChooser.value = false },
            title = { Text("主页背景") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Two built-in backgrounds per row. With an odd count, the last row's single
                    // item is the only weighted child and takes the full width.
                    TA_BUILTIN_BGS.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            row.forEach { bg ->
                                Column(
                                    Modifier.weight(1f).clickable {
                                        // Built-ins are stored as builtin:<key>, the same form
                                        // TaBackground and backgroundLabel match. The store is
                                        // written first, then the state and version, then the
                                        // dialog closes.
                                        val uri = "builtin:${bg.key}"
                                        TaBackgroundStore.set(context, conversationId, uri)
                                        taBgUri.value = uri
                                        taBgVersion.intValue += 1
                                        showBgChooser.value = false
                                    },
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Image(
                                        painter = painterResource(bg.resId),
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)),
                                        contentScale = ContentScale.Crop,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(stringResource(bg.labelResId), fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showBgChooser.value = false
                    bgPicker.launch("image/*")
                }) { Text("从相册选择") }
            },
            dismissButton = { TextButton(onClick = { showBgChooser.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    if (showModelPicker.value) {
        // The picker hands back a model id. An id not in models does nothing; otherwise the save
        // runs in a coroutine with the conversation and TA holders.
        PickerDialog(
            title = "模型",
            options = models.value.map { it.id to it.name },
            selectedId = ta.value?.apiConfigId.orEmpty(),
            onDismiss = { showModelPicker.value = false },
        ) { id ->
            val model = models.value.firstOrNull { it.id == id } ?: return@PickerDialog
            scope.launch { ModelSelectionSaver(context, model, conversation, ta).save() }
        }
    }

    if (showEditName.value) {
        // Remembered inside the dialog branch, so each opening seeds the inputs from the current
        // name and signature, and a dismissed edit is discarded.
        val nameInput = remember { mutableStateOf(editName.value) }
        val signatureInput = remember { mutableStateOf(signature.value) }
        // Save is enabled only for a non-blank name and a loaded conversation. The saved name is
        // trimmed, so "  abc  " becomes "abc".
        AlertDialog(
            onDismissRequest = { showEditName.value = false },
            title = { Text("编辑资料") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(nameInput.value, { nameInput.value = it }, singleLine = true, label = { Text("名字") })
                    OutlinedTextField(signatureInput.value, { signatureInput.value = it }, singleLine = true, label = { Text("签名") })
                }
            },
            confirmButton = {
                TextButton(
                    enabled = nameInput.value.isNotBlank() && conversation.value != null,
                    onClick = {
                        val trimmed = nameInput.value.trim()
                        conversation.value = conversation.value?.copy(title = trimmed)
                        agentName.value = trimmed
                        editName.value = trimmed
                        showEditName.value = false
                        scope.launch {
                            // The new name is already shown: the conversation copy, agentName and
                            // editName were updated and the dialog closed before this coroutine
                            // runs. The name is saved first. Then the signature save and subtitle
                            // reload run on IO, which refreshes signature and taDisabled.
                            AgentNameSaver(context, trimmed, conversation, ta).save()
                            withContext(Dispatchers.IO) {
                                SignatureStore.saveSignature(context, conversationId, signatureInput.value)
                                loadHeroSubtitleState(context, conversationId, signature, taDisabled)
                            }
                        }
                    },
                ) { Text(stringResource(R.string.profile_save)) }
            },
            dismissButton = { TextButton(onClick = { showEditName.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // Snapshot of the TA for the delete dialog. With no TA loaded, the dialog stays closed even if
    // showDelete is set.
    val deleteTa = ta.value
    if (showUsageLevel.value) {
        PickerDialog(
            title = "使用情况详细程度",
            options = UsageStatsHelper.PrivacyLevel.entries.map { it.name to usageLevelLabel(it) },
            selectedId = usageLevel.value.name,
            onDismiss = { showUsageLevel.value = false },
        ) { name ->
            val level = UsageStatsHelper.PrivacyLevel.valueOf(name)
            // Options use each enum entry's name as id, which valueOf turns back into the entry.
            // The level is stored through AppUsageTool before the local state changes.
            AppUsageTool.setPrivacyLevel(context, level)
            usageLevel.value = level
        }
    }
    // Shown only when a reset callback exists. Confirming closes the dialog before calling it.
    if (showReset.value && onResetConversation != null) {
        AlertDialog(
            onDismissRequest = { showReset.value = false },
            title = { Text("清空聊天记录？") },
            text = { Text("会话会保留，消息会被删除，无法恢复。") },
            confirmButton = {
                TextButton(onClick = { showReset.value = false; onResetConversation() }) {
                    Text("清空", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { showReset.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    if (showDelete.value && deleteTa != null) {
        // Remembered inside the branch, so every opening starts fresh: workspace files kept,
        // attached data deleted, and not deleting.
        val deleteWorkspace = remember { mutableStateOf(false) }
        val deleteAttached = remember { mutableStateOf(true) }
        val deleting = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!deleting.value) showDelete.value = false },
            title = { Text("删除 ${deleteTa.name}？") },
            text = {
                Column {
                    Text("TA 和它的会话会被删除，无法恢复。")
                    CheckRow("同时删除工作区文件", deleteWorkspace)
                    CheckRow("同时删除背景、签名、定时任务等附属数据", deleteAttached)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !deleting.value,
                    onClick = {
                        deleting.value = true
                        scope.launch {
                            // deleting was set before this coroutine started, so a second tap
                            // cannot start another delete. The checkbox values are read when the
                            // delete begins, and the close-and-notify lambda goes to
                            // deleteTaAndNotify as onDeleteTa.
                            deleteTaAndNotify(
                                onDeleteTa = { showDelete.value = false; onTaDeleted() },
                                context = context,
                                ta = deleteTa,
                                deleteWorkspace = deleteWorkspace.value,
                                deleteAttached = deleteAttached.value,
                            )
                        }
                    },
                ) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(enabled = !deleting.value, onClick = { showDelete.value = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** 主页背景：内置图按 key 取资源（未知 key 用星空），文件路径直接显示，其余显示底色。 */
@Composable
private fun TaBackground(uri: String, modifier: Modifier) {
    when {
        uri.startsWith("builtin:") -> {
            // Everything after the builtin: prefix is compared with the known keys.
            val resId = TA_BUILTIN_BGS.firstOrNull { it.key == uri.substringAfter("builtin:") }?.resId ?: R.drawable.bg_star
            Image(painterResource(resId), null, modifier = modifier, contentScale = ContentScale.Crop)
        }
        // A non-empty path is drawn only if its file exists at composition time. Anything else,
        // the empty default included, gets the translucent primary fill.
        uri.isNotEmpty() && File(uri).exists() ->
            AsyncImage(File(uri), null, modifier = modifier, contentScale = ContentScale.Crop)
        else -> Box(modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)))
    }
}

@Composable
private fun backgroundLabel(uri: String): String {
    // The whole uri is matched against builtin:<key> for each built-in. No match, the empty uri
    // included, yields the custom-image label.
    val builtin = TA_BUILTIN_BGS.firstOrNull { uri == "builtin:${it.key}" }
    return if (builtin != null) stringResource(builtin.labelResId) else "自定义图片"
}

/** 96dp 圆形头像；没有头像文件时显示名字首字。 */
@Composable
private fun TaAvatar(path: String, name: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(96.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
            .border(2.dp, Color.White, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A path counts only while its file exists. Otherwise the first character of the name is
        // shown, and an empty name shows nothing.
        if (path.isNotEmpty() && File(path).exists()) {
            AsyncImage(File(path), "头像", modifier = Modifier.size(96.dp), contentScale = ContentScale.Crop)
        } else {
            Text(name.take(1), fontSize = 36.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * when is used as an expression over the enum, so it must cover every PrivacyLevel entry to
 * compile.
 */
private fun usageLevelLabel(level: UsageStatsHelper.PrivacyLevel): String = when (level) {
    UsageStatsHelper.PrivacyLevel.OFF -> "关闭"
    UsageStatsHelper.PrivacyLevel.CATEGORY -> "按类别"
    UsageStatsHelper.PrivacyLevel.DETAILED -> "按应用"
}
