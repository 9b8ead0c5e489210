/*
 * A Compose screen for one conversation's chat appearance and behaviour settings, mixing global
 * values (typing indicator switch, avatar and font size) with per-conversation ones. Each control
 * keeps its own Compose state, seeded from ChatSettingsManager, MemoryConfig, DataStore or
 * ConversationBackdropStore, and writes to that store as soon as it changes, so there is no save
 * step. A new backdrop takes a longer path: the system picker returns a uri, a crop request
 * carrying a save callback goes to CropRequestHolder, and then the crop screen is opened. The
 * dialogs are driven by boolean flags and composed ahead of the main layout, and a resume counter
 * makes the bracket style summary read its value again.
 */
package com.renveren.solme.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.ui.components.AvatarRefresh
import com.renveren.solme.ui.components.CropRequestHolder
import com.renveren.solme.ui.components.SolmeTextField
import com.renveren.solme.ui.settings.ChatSettingsManager
import com.renveren.solme.ui.settings.SettingsItem
import com.renveren.solme.ui.settings.SettingsSection
import com.renveren.solme.ui.settings.SettingsSliderItem
import com.renveren.solme.ui.settings.SettingsSubTopBar
import com.renveren.solme.ui.settings.SettingsToggleItem
import com.renveren.solme.ui.theme.LocalSolmeColors

/**
 * onNavigateToCrop is called only after a crop request has been registered.
 * onBubbleTranslucentClick and onBracketStyleClick default to doing nothing, so those rows respond
 * only when the caller supplies them.
 */
@Composable
fun BackdropSettingsScreen(
    conversationId: String,
    onBack: () -> Unit,
    onNavigateToCrop: () -> Unit,
    onBubbleTranslucentClick: () -> Unit = {},
    onBracketStyleClick: () -> Unit = {},
) {
    // The same context is used for every store read and write below, and the crop callback
    // captures it for the later bitmap save.
    val context = LocalContext.current
    val colors = LocalSolmeColors.current

    // Keyed on conversationId, so switching conversations reads that conversation's stored
    // backdrop instead of keeping the old one, and on AvatarRefresh's trigger, so a backdrop saved
    // after the crop screen has returned here is read again.
    val refreshTrigger by AvatarRefresh.refreshTrigger.collectAsState()
    // A null path means no custom backdrop. The dialog text, the row subtitle and whether the
    // reset button appears all branch on it. The crop callback and the reset button write it
    // directly so the screen updates before any new read.
    var backdropPath by remember(conversationId, refreshTrigger) { mutableStateOf(ConversationBackdropStore.get(context, conversationId)) }

    // GetContent hands back a null uri when the picker is cancelled, and in that case nothing
    // happens and no navigation takes place.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // The request is registered before onNavigateToCrop runs, so it is already in place
            // when navigation starts. onBack is a no-op, so backing out of the crop leaves the
            // current backdrop as it is.
            CropRequestHolder.request(
                CropRequestHolder.Request(
                    imageUri = it,
                    onCropConfirmed = { resultBitmap ->
                        AvatarRefresh.launch {
                            // saveBitmap runs inside AvatarRefresh.launch. An empty returned path
                            // is treated as a failed save, so backdropPath keeps its previous
                            // value, custom or null.
                            val path = ConversationBackdropStore.saveBitmap(context, conversationId, resultBitmap)
                            if (path.isNotEmpty()) backdropPath = path
                        }
                    },
                    onBack = {},
                    cropAspectRatio = 0.5625f,
                )
            )
            // Reached only when a uri was picked, so a cancelled picker never opens the crop
            // screen.
            onNavigateToCrop()
        }
    }

    var showBackdropDialog by remember { mutableStateOf(false) }

    // The typing indicator's switch and the avatar and font sizes are global; the indicator's
    // text, the thinking duration and the token line belong to this conversation.
    var typingOn by remember { mutableStateOf(ChatSettingsManager.isTypingIndicatorEnabled(context)) }
    var typingText by remember(conversationId) { mutableStateOf(ChatSettingsManager.getTypingIndicatorText(context, conversationId)) }
    // The dialog flags are not keyed on conversationId, unlike the values they edit.
    var showTypingDialog by remember { mutableStateOf(false) }
    // Both sizes are global, so they are read without a conversationId and are not keyed on it.
    // The sliders below write them back.
    var avatarSize by remember { mutableIntStateOf(ChatSettingsManager.getChatAvatarSize(context)) }
    var fontSize by remember { mutableIntStateOf(ChatSettingsManager.getGlobalFontSize(context)) }
    var showThinkingDuration by remember(conversationId) { mutableStateOf(ChatSettingsManager.isShowThinkingDuration(context, conversationId)) }
    var showTokens by remember(conversationId) { mutableStateOf(ChatSettingsManager.isShowTokens(context, conversationId)) }

    // Time awareness, reply segmenting and the agent's tool rounds are this conversation's memory
    // settings. Time awareness mode: 0 off, 1 the current time once the chat has been quiet for the
    // threshold, 2 a timestamp before every message.
    var segmentEnabled by remember(conversationId) { mutableStateOf(DataStore.getConversationById(context, conversationId)?.segmentEnabled == true) }
    // Like the other per-conversation values here, this is keyed on conversationId, so opening
    // another conversation reloads it from MemoryConfig rather than showing the previous one's
    // value.
    var timeAwarenessMode by remember(conversationId) { mutableIntStateOf(MemoryConfig.getTimeAwarenessMode(context, conversationId)) }
    var timeThresholdMin by remember(conversationId) { mutableIntStateOf(MemoryConfig.getTimeInjectionThresholdMin(context, conversationId)) }
    var showTimeModeDialog by remember { mutableStateOf(false) }
    var segmentIntensity by remember(conversationId) { mutableIntStateOf(MemoryConfig.getSegmentIntensity(context, conversationId)) }
    var showSegmentIntensityDialog by remember { mutableStateOf(false) }
    var segmentFallbackOn by remember(conversationId) { mutableStateOf(MemoryConfig.isSegmentFallbackEnabled(context, conversationId)) }
    var segmentFallbackThreshold by remember(conversationId) { mutableIntStateOf(MemoryConfig.getSegmentFallbackThreshold(context, conversationId)) }
    var showToolStatus by remember(conversationId) { mutableStateOf(MemoryConfig.isShowToolCallStatus(context, conversationId)) }
    var keepToolHistory by remember(conversationId) { mutableStateOf(MemoryConfig.isKeepToolStatusHistory(context, conversationId)) }
    var maxToolRounds by remember(conversationId) { mutableIntStateOf(MemoryConfig.getMaxToolRounds(context, conversationId)) }
    var schedulerGuideOn by remember(conversationId) { mutableStateOf(MemoryConfig.isSchedulerGuideEnabled(context, conversationId)) }
    // A list index is the stored mode value, so reordering these entries would change what each
    // choice saves. An out-of-range stored mode shows the first name through getOrElse.
    val timeModeNames = listOf("关闭", "间隔较久时告知当前时间", "每条消息附带时间")
    // Same rule as the time modes: the chosen index is saved as the segment intensity, and an
    // unknown value is displayed as the first entry.
    val segmentIntensityNames = listOf("标准分段", "轻度分段")

    // Bumped on every resume so settings changed on other screens are read again
    val lifecycleOwner = LocalLifecycleOwner.current
    // Of the values on this screen, only bracketMode is keyed on this counter. The others are not
    // read again on resume.
    var resumeRefresh by remember { mutableIntStateOf(0) }
    // Keyed on lifecycleOwner, so a new owner removes the old observer before adding a fresh one
    // and observers never pile up. Adding an observer to a lifecycle that is already resumed
    // replays ON_RESUME, so the counter also moves once right after the first composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeRefresh++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Read again when the conversation changes or the screen resumes. A change made after
    // onBracketStyleClick has navigated away therefore shows in the subtitle on return.
    val bracketMode = remember(conversationId, resumeRefresh) {
        ChatSettingsManager.getBracketStyleMode(context, conversationId)
    }
    // Bracket style mode is a bit set: 1 italic, 2 translucent, 4 small, 8 standalone
    val activeBrackets = buildList {
        if ((bracketMode and 1) != 0) add(stringResource(R.string.bracket_style_italic))
        if ((bracketMode and 2) != 0) add(stringResource(R.string.bracket_style_translucent))
        if ((bracketMode and 4) != 0) add(stringResource(R.string.bracket_style_small))
        if ((bracketMode and 8) != 0) add(stringResource(R.string.bracket_style_standalone))
    }
    // Worked case: mode 5 has bits 1 and 4 set and yields the italic and small names joined with "
    // · ". Mode 0, or a mode with only bits above 8 such as 16, matches no check and shows the off
    // string.
    val bracketStyleText = if (activeBrackets.isEmpty()) stringResource(R.string.bracket_style_off)
        else activeBrackets.joinToString(" · ")

    if (showBackdropDialog) {
        AlertDialog(
            onDismissRequest = { showBackdropDialog = false },
            confirmButton = {
                TextButton(onClick = { showBackdropDialog = false; pickImage.launch("image/*") }) {
                    Text(stringResource(R.string.onboarding_bg_change))
                }
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Reset is offered only while a custom backdrop exists. It clears the stored
                    // backdrop first and then the local state, so the screen and the store agree.
                    if (backdropPath != null) {
                        TextButton(onClick = {
                            ConversationBackdropStore.reset(context, conversationId)
                            backdropPath = null
                            showBackdropDialog = false
                        }) {
                            Text(stringResource(R.string.memory_reset_default))
                        }
                    }
                    TextButton(onClick = { showBackdropDialog = false }) {
                        Text(stringResource(R.string.common_cancel))
                    }
                }
            },
            title = { Text(stringResource(R.string.message_settings_backdrop)) },
            text = { Text(if (backdropPath != null) stringResource(R.string.message_settings_backdrop_custom) else stringResource(R.string.message_settings_backdrop_default)) },
        )
    }

    // input is remembered inside this branch, so it is dropped when the dialog closes. Each
    // opening starts again from the current typingText, and a cancelled edit never leaks into the
    // next one.
    if (showTypingDialog) {
        var input by remember { mutableStateOf(typingText) }
        AlertDialog(
            onDismissRequest = { showTypingDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    // A blank text is stored as is and reads back as the default.
                    ChatSettingsManager.setTypingIndicatorText(context, conversationId, input.trim())
                    typingText = ChatSettingsManager.getTypingIndicatorText(context, conversationId)
                    showTypingDialog = false
                }) {
                    Text(stringResource(R.string.save))
                }
            },
            dismissButton = {
                TextButton(onClick = { showTypingDialog = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text("输入提示文字") },
            text = {
                SolmeTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.settings_typing_indicator_default)) },
                    singleLine = true,
                )
            },
        )
    }

    // A choice is written to local state and MemoryConfig together, then the dialog closes. Cancel
    // or dismiss changes nothing.
    if (showTimeModeDialog) {
        ChoiceDialog("时间感知", timeModeNames, timeAwarenessMode, onDismiss = { showTimeModeDialog = false }) {
            timeAwarenessMode = it
            MemoryConfig.setTimeAwarenessMode(context, conversationId, it)
            showTimeModeDialog = false
        }
    }

    // Same pattern as the time mode dialog, with the chosen index stored as the segment intensity.
    if (showSegmentIntensityDialog) {
        ChoiceDialog("分段强度", segmentIntensityNames, segmentIntensity, onDismiss = { showSegmentIntensityDialog = false }) {
            segmentIntensity = it
            MemoryConfig.setSegmentIntensity(context, conversationId, it)
            showSegmentIntensityDialog = false
        }
    }

    // Only the inner column scrolls, so the top bar stays fixed while the sections move beneath
    // it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.pageBg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            SettingsSubTopBar(stringResource(R.string.message_settings_section_appearance), onBack = onBack)
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                SettingsSection(stringResource(R.string.message_settings_backdrop)) {
                    SettingsItem(
                        icon = Icons.Default.Image,
                        title = stringResource(R.string.message_settings_backdrop),
                        subtitle = if (backdropPath != null) stringResource(R.string.message_settings_backdrop_custom) else stringResource(R.string.message_settings_backdrop_default),
                        onClick = {
                            showBackdropDialog = true
                        },
                    )
                }

                SettingsSection(stringResource(R.string.message_settings_backdrop_bubble_translucent)) {
                    SettingsItem(
                        icon = Icons.Default.BlurOn,
                        title = stringResource(R.string.message_settings_backdrop_bubble_translucent),
                        subtitle = stringResource(R.string.message_settings_backdrop_bubble_translucent_hint),
                        onClick = onBubbleTranslucentClick,
                    )
                }

                SettingsSection(stringResource(R.string.message_settings_bracket_style)) {
                    SettingsItem(
                        icon = Icons.Default.FormatQuote,
                        title = stringResource(R.string.message_settings_bracket_style),
                        subtitle = bracketStyleText,
                        onClick = onBracketStyleClick,
                    )
                }

                // Unlike the other values, this one is held as a MutableState object and is
                // remembered inside the scrolling column. It is still keyed on conversationId, so
                // it reloads per conversation.
                val markdownOn = remember(conversationId) { mutableStateOf(ChatSettingsManager.isMarkdownEnabled(context, conversationId)) }
                SettingsSection(stringResource(R.string.message_settings_markdown)) {
                    SettingsToggleItem(
                        Icons.Default.Code,
                        stringResource(R.string.message_settings_markdown),
                        if (markdownOn.value) stringResource(R.string.message_settings_markdown_on) else stringResource(R.string.message_settings_markdown_off),
                        markdownOn.value,
                    ) {
                        markdownOn.value = it
                        ChatSettingsManager.setMarkdownEnabled(context, conversationId, it)
                    }
                }

                SettingsSection("正在输入提示") {
                    SettingsToggleItem(
                        Icons.Default.Keyboard,
                        "显示正在输入",
                        if (typingOn) stringResource(R.string.settings_on) else stringResource(R.string.settings_off),
                        typingOn,
                    ) {
                        // The switch is global (no conversationId) even though the indicator text
                        // belongs to the conversation.
                        typingOn = it
                        ChatSettingsManager.setTypingIndicatorEnabled(context, it)
                    }
                    // The text row is hidden while the indicator is off, but the stored text is
                    // kept.
                    if (typingOn) {
                        SettingsItem(
                            icon = Icons.Default.Edit,
                            title = "输入提示文字",
                            subtitle = typingText,
                            onClick = { showTypingDialog = true },
                        )
                    }
                }

                SettingsSection("显示") {
                    // As with a Material3 slider, steps counts the stops between the ends, so max
                    // − min − 1 gives one position per whole number. For example, a range of
                    // 10..20 with 9 steps yields the 11 values 10, 11, …, 20.
                    SettingsSliderItem(
                        Icons.Default.AccountCircle,
                        "头像大小",
                        "$avatarSize dp",
                        avatarSize.toFloat(),
                        ChatSettingsManager.MIN_CHAT_AVATAR_SIZE.toFloat()..ChatSettingsManager.MAX_CHAT_AVATAR_SIZE.toFloat(),
                        steps = ChatSettingsManager.MAX_CHAT_AVATAR_SIZE - ChatSettingsManager.MIN_CHAT_AVATAR_SIZE - 1,
                    ) {
                        // Math.round on a Float returns an Int, so a drag value such as 31.9999
                        // becomes 32 before it is shown and stored.
                        avatarSize = Math.round(it)
                        ChatSettingsManager.setChatAvatarSize(context, avatarSize)
                    }
                    SettingsSliderItem(
                        Icons.Default.FormatSize,
                        "字体大小",
                        "$fontSize sp",
                        fontSize.toFloat(),
                        ChatSettingsManager.MIN_GLOBAL_FONT_SIZE.toFloat()..ChatSettingsManager.MAX_GLOBAL_FONT_SIZE.toFloat(),
                        steps = ChatSettingsManager.MAX_GLOBAL_FONT_SIZE - ChatSettingsManager.MIN_GLOBAL_FONT_SIZE - 1,
                    ) {
                        // Same rounding and immediate global write as the avatar size.
                        fontSize = Math.round(it)
                        ChatSettingsManager.setGlobalFontSize(context, fontSize)
                    }
                    SettingsToggleItem(
                        Icons.Default.Timer,
                        "显示思考时长",
                        if (showThinkingDuration) stringResource(R.string.settings_on) else stringResource(R.string.settings_off),
                        showThinkingDuration,
                    ) {
                        showThinkingDuration = it
                        // Stored per conversation, unlike the two size sliders above it.
                        ChatSettingsManager.setShowThinkingDuration(context, conversationId, it)
                    }
                    SettingsToggleItem(
                        Icons.Default.DataUsage,
                        stringResource(R.string.message_settings_show_tokens),
                        if (showTokens) stringResource(R.string.settings_on) else stringResource(R.string.settings_off),
                        showTokens,
                    ) {
                        showTokens = it
                        // Per-conversation switch, written as soon as it is toggled.
                        ChatSettingsManager.setShowTokens(context, conversationId, it)
                    }
                }

                SettingsSection("时间感知") {
                    SettingsItem(
                        icon = Icons.Default.AccessTime,
                        title = "时间感知",
                        subtitle = timeModeNames.getOrElse(timeAwarenessMode) { timeModeNames[0] },
                        onClick = { showTimeModeDialog = true },
                    )
                    // The threshold is read only in mode 1.
                    if (timeAwarenessMode == 1) {
                        // The range 1..120 has 119 one-minute intervals, hence 118 interior steps.
                        // coerceIn only clamps the slider's position; the label still shows the
                        // raw stored value.
                        SettingsSliderItem(
                            Icons.Default.HourglassEmpty,
                            "间隔多久后告知时间",
                            "$timeThresholdMin 分钟",
                            timeThresholdMin.toFloat().coerceIn(1f, 120f),
                            1f..120f,
                            steps = 118,
                        ) {
                            timeThresholdMin = Math.round(it)
                            MemoryConfig.setTimeInjectionThresholdMin(context, conversationId, timeThresholdMin)
                        }
                    }
                }

                SettingsSection("消息分段") {
                    // The conversation's own switch: the chat splits replies into bubbles only while it is on.
                    SettingsToggleItem(
                        Icons.Default.ViewAgenda,
                        "分段发送",
                        if (segmentEnabled) stringResource(R.string.settings_on) else stringResource(R.string.settings_off),
                        segmentEnabled,
                    ) { on ->
                        segmentEnabled = on
                        // The switch lives on the conversation record itself and is saved as a
                        // copy. If the conversation cannot be found, nothing is saved, although
                        // the local switch still flips.
                        DataStore.getConversationById(context, conversationId)?.let { DataStore.saveConversation(context, it.copy(segmentEnabled = on)) }
                    }
                    SettingsItem(
                        icon = Icons.Default.ViewAgenda,
                        title = "分段强度",
                        subtitle = segmentIntensityNames.getOrElse(segmentIntensity) { segmentIntensityNames[0] },
                        onClick = { showSegmentIntensityDialog = true },
                    )
                    // Separate from the conversation's own segment switch, this one is kept in
                    // MemoryConfig.
                    SettingsToggleItem(
                        Icons.Default.ContentCut,
                        "长回复自动分段",
                        if (segmentFallbackOn) stringResource(R.string.settings_on) else stringResource(R.string.settings_off),
                        segmentFallbackOn,
                    ) {
                        segmentFallbackOn = it
                        MemoryConfig.setSegmentFallbackEnabled(context, conversationId, it)
                    }
                    // The length slider appears only while this fallback is on. Turning it off
                    // keeps the stored threshold.
                    if (segmentFallbackOn) {
                        // The stored threshold is kept within 30..500 characters, set here in steps of 10.
                        SettingsSliderItem(
                            Icons.Default.Straighten,
                            "自动分段长度",
                            "$segmentFallbackThreshold 字",
                            segmentFallbackThreshold.toFloat(),
                            30f..500f,
                            steps = 46,
                        ) {
                            // 30..500 spans 470, and 46 interior steps split it into 47 intervals
                            // of 10. Rounding then yields values such as 130 rather than 129.99.
                            segmentFallbackThreshold = Math.round(it)
                            MemoryConfig.setSegmentFallbackThreshold(context, conversationId, segmentFallbackThreshold)
                        }
                    }
                }

                SettingsSection("工具调用") {
                    SettingsToggleItem(
                        Icons.Default.Build,
                        "显示工具调用状态",
                        if (showToolStatus) stringResource(R.string.settings_on) else stringResource(R.string.settings_off),
                        showToolStatus,
                    ) {
                        // The status and history switches are independent of each other, and each
                        // is saved per conversation as soon as it is toggled.
                        showToolStatus = it
                        MemoryConfig.setShowToolCallStatus(context, conversationId, it)
                    }
                    SettingsToggleItem(
                        Icons.Default.History,
                        "保留工具调用记录",
                        if (keepToolHistory) stringResource(R.string.settings_on) else stringResource(R.string.settings_off),
                        keepToolHistory,
                    ) {
                        keepToolHistory = it
                        MemoryConfig.setKeepToolStatusHistory(context, conversationId, it)
                    }
                    // Uses the same one-stop-per-integer rule as the size sliders, bounded by
                    // MemoryConfig's minimum and maximum round counts.
                    SettingsSliderItem(
                        Icons.Default.Repeat,
                        "最多工具调用轮数",
                        "$maxToolRounds 轮",
                        maxToolRounds.toFloat(),
                        MemoryConfig.MIN_MAX_TOOL_ROUNDS.toFloat()..MemoryConfig.MAX_MAX_TOOL_ROUNDS.toFloat(),
                        steps = MemoryConfig.MAX_MAX_TOOL_ROUNDS - MemoryConfig.MIN_MAX_TOOL_ROUNDS - 1,
                    ) {
                        maxToolRounds = Math.round(it)
                        // The rounded Int is saved immediately for this conversation.
                        MemoryConfig.setMaxToolRounds(context, conversationId, maxToolRounds)
                    }
                    SettingsToggleItem(
                        Icons.Default.Event,
                        "定时任务指引",
                        if (schedulerGuideOn) stringResource(R.string.settings_on) else stringResource(R.string.settings_off),
                        schedulerGuideOn,
                    ) {
                        schedulerGuideOn = it
                        // Per-conversation switch stored in MemoryConfig alongside the tool
                        // settings.
                        MemoryConfig.setSchedulerGuideEnabled(context, conversationId, it)
                    }
                }
            }
        }
    }
}

/** A small dialog that picks one of [options]; the index of the chosen one goes to [onSelect]. */
@Composable
private fun ChoiceDialog(title: String, options: List<String>, selected: Int, onDismiss: () -> Unit, onSelect: (Int) -> Unit) {
    // The only button is cancel. The dialog never closes itself on a selection, so each caller's
    // onSelect must clear its own flag, as both callers above do.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = { Text(title) },
        text = {
            Column {
                // Tapping the row or its radio button both report the same index, so the whole row
                // acts as one target.
                options.forEachIndexed { index, option ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onSelect(index) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A selected value outside the list's range leaves every radio button
                        // unchecked.
                        RadioButton(selected = index == selected, onClick = { onSelect(index) })
                        Text(option)
                    }
                }
            }
        },
    )
}
