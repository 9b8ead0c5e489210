/*
 * Runs a five-page first-run flow inside one composable that switches on a saved page index (0
 * welcome, 1 basic info, 2 API key, 3 keep-alive, 4 background). Each page gets only callbacks,
 * and the parent moves the index and does the profile writes. Leaving the basic-info page saves
 * the nickname, signature and real name. The API-key page moves forward before it hands off to the
 * external configure screen. The keep-alive page re-reads the system status on every resume. The
 * background page decodes a picked image with decodeSampledUri, saves it, and records the preview
 * card's position and bitmap in EntranceCardAnchor and EntranceBgCache before the final callback.
 */
package com.renveren.solme.ui.onboarding

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.proactive.KeepAliveHelper
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.data.user.UserProfileManager

/**
 * 首次启动引导：欢迎 → 基本信息 → API Key → 后台保活 → 背景。
 * 走完后置位首次启动标记，再回调 [onFinished]；[onConfigureApi] 为 null 时不显示「去配置」。
 */
@Composable
fun OnboardingScreen(
    onConfigureApi: (() -> Unit)?,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    // Because the index is rememberSaveable, the current page survives rotation and process
    // recreation. Values above 3 all reach the else branch, so 4 is the only value the callbacks
    // set there.
    var page by rememberSaveable { mutableIntStateOf(0) }
    // Nickname and signature are read from UserProfileManager only on first composition, and after
    // that the saved state wins. realName always starts empty and is not read back from storage.
    var nickname by rememberSaveable { mutableStateOf(UserProfileManager.getNickname(context)) }
    var realName by rememberSaveable { mutableStateOf("") }
    var signature by rememberSaveable { mutableStateOf(UserProfileManager.getSignature(context)) }

    // Back is intercepted only after the welcome page, so on page 0 system back goes to the host.
    // Every page steps back exactly one, so back from the API-key page, which has no back button
    // of its own, returns to basic info.
    BackHandler(enabled = page > 0) { page -= 1 }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // The page composables hold no navigation state. Each transition is an assignment to page
        // in these lambdas.
        when (page) {
            0 -> WelcomePage(onBegin = { page = 1 })
            // onNext saves the nickname and signature trimmed, but passes realName untrimmed. The
            // Next button inside the page is disabled while the nickname is blank, so this never
            // runs with an empty nickname.
            1 -> BasicInfoPage(
                nickname = nickname, onNicknameChange = { nickname = it },
                realName = realName, onRealNameChange = { realName = it },
                signature = signature, onSignatureChange = { signature = it },
                onBack = { page = 0 },
                onNext = {
                    UserProfileManager.setNickname(context, nickname.trim())
                    UserProfileManager.setSignature(context, signature.trim())
                    // 空名字时 updateUserNameInUserMd 不做任何事。
                    DataStore.updateUserNameInUserMd(context, realName)
                    page = 2
                },
            )
            // 去配置前先翻到下一页，配置完返回时从保活页继续。
            2 -> ApiKeyPage(
                onConfigure = onConfigureApi?.let { configure -> { page = 3; configure() } },
                onSkip = { page = 3 },
            )
            // Its back target is 2, matching what the BackHandler would do from this page.
            3 -> KeepAlivePage(onBack = { page = 2 }, onNext = { page = 4 })
            else -> BackgroundPage(
                onBack = { page = 3 },
                onEnter = {
                    FirstRunFlag.setOnboardingDone(context)
                    onFinished()
                },
            )
        }
    }
}

@Composable
private fun WelcomePage(onBegin: () -> Unit) {
    // The title, subtitle and begin button are centred as one block. This page has no back
    // control.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        OnboardingScreenComposables.welcomeTitle()
        Spacer(Modifier.height(12.dp))
        OnboardingScreenComposables.welcomeSubtitle()
        Spacer(Modifier.height(48.dp))
        Button(
            onClick = onBegin,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(26.dp),
            content = OnboardingScreenComposables.beginButtonLabel,
        )
    }
}

@Composable
private fun BasicInfoPage(
    nickname: String,
    onNicknameChange: (String) -> Unit,
    realName: String,
    onRealNameChange: (String) -> Unit,
    signature: String,
    onSignatureChange: (String) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    val context = LocalContext.current
    // A plain remember is used, so an open persona dialog closes after a configuration change
    // while the field values held by the parent survive.
    var showPersona by remember { mutableStateOf(false) }
    val fieldShape = RoundedCornerShape(14.dp)
    // Scrolling keeps the lower fields and the Next button reachable when the column is taller
    // than the screen.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        IconButton(onClick = onBack, modifier = Modifier.padding(4.dp), content = OnboardingScreenComposables.backIcon)
        Column(Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 24.dp)) {
            // Each field is controlled: it shows the parent's value and reports edits upward, so
            // nothing is saved until onNext.
            OutlinedTextField(
                value = nickname,
                onValueChange = onNicknameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = OnboardingScreenComposables.nicknamePlaceholder,
                singleLine = true,
                shape = fieldShape,
            )
            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                value = realName,
                onValueChange = onRealNameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = OnboardingScreenComposables.realnamePlaceholder,
                supportingText = OnboardingScreenComposables.realnameHint,
                singleLine = true,
                shape = fieldShape,
            )
            Spacer(Modifier.height(14.dp))
            // This card only opens the User.md dialog below. It does not touch the nickname, real
            // name or signature.
            Card(
                onClick = { showPersona = true },
                modifier = Modifier.fillMaxWidth(),
                shape = fieldShape,
                content = OnboardingScreenComposables.personaEntryCard,
            )
            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                value = signature,
                onValueChange = onSignatureChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = OnboardingScreenComposables.signaturePlaceholder,
                singleLine = true,
                shape = fieldShape,
            )
            Spacer(Modifier.height(36.dp))
            // 昵称为空时不能继续。
            Button(
                onClick = onNext,
                enabled = nickname.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(25.dp),
                content = OnboardingScreenComposables.nextButtonLabel,
            )
        }
    }

    // userMd is remembered inside this if block, so closing the dialog drops the draft. Each
    // reopening reads the global User.md again.
    if (showPersona) {
        // 「完善我的资料」：编辑全局 User.md，空时从默认模板开始。
        var userMd by remember {
            // A blank file is replaced by the template only in the editor. Pressing Save without
            // edits writes the template to User.md, while Cancel or dismissing writes nothing.
            mutableStateOf(DataStore.getGlobalUserMd(context).ifBlank { context.getString(R.string.user_md_default_template) })
        }
        AlertDialog(
            onDismissRequest = { showPersona = false },
            title = { Text(stringResource(R.string.onboarding_persona_entry_title)) },
            text = {
                OutlinedTextField(
                    value = userMd,
                    onValueChange = { userMd = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 360.dp),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    DataStore.saveGlobalUserMd(context, userMd)
                    showPersona = false
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                TextButton(onClick = { showPersona = false }, content = OnboardingScreenComposables.cancelButtonLabel)
            },
        )
    }
}

@Composable
private fun ApiKeyPage(onConfigure: (() -> Unit)?, onSkip: () -> Unit) {
    // There is no back button here. The parent's BackHandler still returns to page 1.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        OnboardingScreenComposables.apiKeyTitle()
        Spacer(Modifier.height(12.dp))
        OnboardingScreenComposables.apiKeySubtitle()
        Spacer(Modifier.height(48.dp))
        // When the host passes no configure callback, only Skip is shown and the page simply
        // advances to keep-alive.
        if (onConfigure != null) {
            Button(
                onClick = onConfigure,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(26.dp),
                content = OnboardingScreenComposables.configureButtonLabel,
            )
            Spacer(Modifier.height(8.dp))
        }
        TextButton(onClick = onSkip, content = OnboardingScreenComposables.skipButtonLabel)
    }
}

/**
 * 后台保活页。「下一步」：已豁免电池优化（且机型不需要自启动）时直接继续；否则先打开系统页面申请一次，
 * 之后再点则弹出确认框。回到前台时重新读取状态。
 */
@Composable
private fun KeepAlivePage(onBack: () -> Unit, onNext: () -> Unit) {
    // status uses plain remember and is refreshed by the resume observer. requested is saveable,
    // so the one-time system request is not repeated after recreation.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var status by remember { mutableStateOf(KeepAliveHelper.getStatus(context)) }
    var requested by rememberSaveable { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }

    // The effect is keyed on the lifecycle owner, so a new owner registers a fresh observer. The
    // result from OnboardingKeepAliveDisposable is what runs when the effect leaves composition or
    // the owner changes.
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME fires on return from the system battery screen, so the button below acts on
        // the user's new choice.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) status = KeepAliveHelper.getStatus(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnboardingKeepAliveDisposable(lifecycleOwner, observer)
    }

    Column(Modifier.fillMaxSize()) {
        IconButton(onClick = onBack, modifier = Modifier.padding(4.dp), content = OnboardingScreenComposables.keepaliveBackIcon)
        Column(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            OnboardingScreenComposables.keepaliveTitle()
            Spacer(Modifier.height(12.dp))
            OnboardingScreenComposables.keepaliveSubtitle()
            Spacer(Modifier.height(48.dp))
            // Example traces. Not optimized and no auto-start needed goes straight on. Optimized
            // and not yet requested sets requested and opens the system request. Optimized again
            // after that request, or needAutoStart true in any case, shows the confirm dialog. So
            // a device that needs auto-start never triggers the battery request from this button.
            Button(
                onClick = {
                    when {
                        !status.batteryOptimized && !status.needAutoStart -> onNext()
                        status.batteryOptimized && !requested -> {
                            requested = true
                            KeepAliveHelper.requestIgnoreBatteryOptimizations(context)
                        }
                        else -> showConfirm = true
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(25.dp),
                content = OnboardingScreenComposables.keepaliveNextButtonLabel,
            )
            Spacer(Modifier.height(8.dp))
            // Skip advances without checking status or showing the dialog.
            TextButton(onClick = onNext, content = OnboardingScreenComposables.keepaliveSkipButtonLabel)
        }
    }

    // Only the Done button advances. Cancel or dismissing keeps the user on this page.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = OnboardingScreenComposables.keepaliveConfirmTitle,
            text = OnboardingScreenComposables.keepaliveConfirmDesc,
            confirmButton = {
                TextButton(
                    onClick = { showConfirm = false; onNext() },
                    content = OnboardingScreenComposables.keepaliveDoneButtonLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }, content = OnboardingScreenComposables.cancelButtonLabel)
            },
        )
    }
}

/**
 * 背景页：卡片预览当前背景，点「更换」从相册选图。卡片的位置和已解码的图记入
 * [EntranceCardAnchor] / [EntranceBgCache]，入场过渡从这里起飞。
 */
@Composable
private fun BackgroundPage(onBack: () -> Unit, onEnter: () -> Unit) {
    val context = LocalContext.current
    // The preview starts from the stored background and changes only after a successful save
    // below.
    var bgUri by remember { mutableStateOf(UserProfileManager.getBackgroundUri(context)) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bitmap = uri?.let { decodeSampledUri(context, it, 1600) }
        if (bitmap != null) {
            val path = UserProfileManager.saveBackgroundBitmap(context, bitmap)
            // An empty path is treated as a failed save: the preview and EntranceBgCache keep
            // their previous values. The cache is filled only after the file exists.
            if (path.isNotEmpty()) {
                EntranceBgCache.bitmap = bitmap
                bgUri = path
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        IconButton(onClick = onBack, modifier = Modifier.padding(4.dp), content = OnboardingScreenComposables.bgBackIcon)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OnboardingScreenComposables.bgTitle()
            Spacer(Modifier.height(8.dp))
            OnboardingScreenComposables.bgSubtitle()
        }
        Spacer(Modifier.height(24.dp))
        // onGloballyPositioned sits after the outer padding, so the anchor gets the card's own
        // bounds in pixels, re-recorded on every layout pass. Only the top y, width and height are
        // stored, not x.
        Box(
            Modifier
                .padding(horizontal = 28.dp)
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .onGloballyPositioned { coords ->
                    EntranceCardAnchor.topPx = coords.positionInRoot().y
                    EntranceCardAnchor.widthPx = coords.size.width.toFloat()
                    EntranceCardAnchor.heightPx = coords.size.height.toFloat()
                }
                .clip(RoundedCornerShape(16.dp))
                .clickable { picker.launch("image/*") }
        ) {
            OverlayBackground(bgUri, Modifier.fillMaxSize())
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.35f))
            ) { OnboardingScreenComposables.bgChangeText() }
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            OnboardingScreenComposables.bgHintText()
        }
        // The weighted spacer takes the leftover height, which pins the two buttons to the bottom.
        Spacer(Modifier.weight(1f))
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Button(
                onClick = onEnter,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(25.dp),
                content = OnboardingScreenComposables.enterButtonLabel,
            )
            Spacer(Modifier.height(8.dp))
            // Both buttons call the same onEnter, so Skip also sets the first-run flag and keeps
            // any background already picked.
            TextButton(onClick = onEnter, content = OnboardingScreenComposables.enterSkipButtonLabel)
        }
    }
}

/** 按 2 的幂采样解码 [uri] 指向的图片，使宽高都不超过 maxDim；失败返回 null。 */
internal fun decodeSampledUri(context: Context, uri: Uri, maxDim: Int): Bitmap? = try {
    // The first pass sets only outWidth and outHeight and returns no pixels, so reading the size
    // costs no bitmap memory.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // Integer division decides the factor. For example, 4000×3000 with maxDim 1600 checks 4000,
    // then 2000, then 1000, and stops at sample 4, giving 1000×750. A 3200-pixel side stops at 2
    // because 1600 is not greater than 1600.
    while (bounds.outWidth / sample > maxDim || bounds.outHeight / sample > maxDim) sample *= 2
    // The stream is opened a second time because the first pass consumed it. Any exception during
    // either pass makes the whole function return null.
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
} catch (e: Exception) { null }
