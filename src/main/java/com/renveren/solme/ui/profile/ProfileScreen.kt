/*
 * Draws the account page: a scrollable column with a tappable banner, an avatar overlapping the
 * banner edge, the nickname, handle and signature block, and a list of entries, plus an edit
 * overlay and a background chooser dialog. Profile values are read from UserProfileManager into
 * Compose state and written back when the user crops an avatar, picks a gallery or built-in
 * background, or saves the editor. A NestedScrollConnection turns downward overscroll at the top
 * into extra banner height in bannerExtraPx, and the banner, panel and avatar offsets all add that
 * same amount. Opening the editor starts three Animatables together; the overlay is clipped to a
 * circle centred on the avatar whose radius follows circleAnim, and closing waits for
 * reverseCircleTransition before dropping the overlay.
 */
package com.renveren.solme.ui.profile

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.user.UserProfileManager
import com.renveren.solme.ui.components.CropRequestHolder
import com.renveren.solme.ui.onboarding.OnboardingScreenComposables
import com.renveren.solme.ui.onboarding.OverlayBackground
import com.renveren.solme.ui.onboarding.decodeSampled
import com.renveren.solme.ui.onboarding.decodeSampledUri
import java.io.File
import kotlin.math.hypot
import kotlinx.coroutines.launch

/** 面板底色，与入场过渡相同。 */
private val PanelColor = Color(0xFFFAFAF8)

/**
 * 账户页（底部「我」）：顶部背景、头像、昵称、签名组成的资料卡，点背景换背景、点头像换头像、
 * 点昵称签名进入编辑；下面是圈子、Token 统计、收藏和设置入口，回调为 null 的入口不显示。
 * 布局与 EntranceTransitionOverlay 的终态一致。
 */
@Composable
fun ProfileScreen(
    onOpenFavorites: () -> Unit,
    onNavigateToCrop: () -> Unit,
    onOpenCircle: (() -> Unit)? = null,
    onOpenUsage: (() -> Unit)? = null,
    onOpenSettings: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val rootView = LocalView.current
    val scope = rememberCoroutineScope()
    // These four values are read only on first composition because remember has no key; after that
    // they change only through the setters inside this function.
    var nickname by remember { mutableStateOf(UserProfileManager.getNickname(context)) }
    var signature by remember { mutableStateOf(UserProfileManager.getSignature(context)) }
    var avatarUri by remember { mutableStateOf(UserProfileManager.getAvatarUri(context)) }
    var bgUri by remember { mutableStateOf(UserProfileManager.getBackgroundUri(context)) }
    // Keyed on nickname, so the handle is read again from DataStore after each save, not derived
    // from nickname itself.
    val userName = remember(nickname) { DataStore.getEffectiveUserName(context) }
    // Drives the AlertDialog at the end of the function; the banner click sets it and every dialog
    // action clears it.
    var showBgChooser by remember { mutableStateOf(false) }

    // 选图后进裁切页，头像裁成正方形；确认后存下裁好的头像和原图。
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The crop request is handed to CropRequestHolder before navigating. On confirm, the
            // cropped bitmap is saved and avatarUri takes the returned path. The original is saved
            // only when OriginalHolder.consume() returns non-null.
            CropRequestHolder.request(
                CropRequestHolder.Request(
                    imageUri = uri,
                    onCropConfirmed = { cropped ->
                        avatarUri = UserProfileManager.saveAvatarBitmap(context, cropped)
                        CropRequestHolder.OriginalHolder.consume()?.let { UserProfileManager.saveAvatarOriginalBitmap(context, it) }
                    },
                    onBack = {},
                    cropAspectRatio = 1f,
                )
            )
            onNavigateToCrop()
        }
    }
    // A null uri from a cancelled picker or a null decode result leaves bgUri unchanged. The image
    // is decoded with the limit 1600, and bgUri is updated only when the save returns a non-empty
    // path.
    val bgPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bitmap = uri?.let { decodeSampledUri(context, it, 1600) }
        if (bitmap != null) {
            val path = UserProfileManager.saveBackgroundBitmap(context, bitmap)
            if (path.isNotEmpty()) bgUri = path
        }
    }

    // 在顶部继续下拉时拉伸背景横幅；松手后震动一次并弹回。
    val bannerExtraPx = remember { mutableFloatStateOf(0f) }
    // Latch set when a stretched pull is released. While it is true, onPostScroll and onPreFling
    // ignore further pulls, so each pull triggers one playPullFeedback run.
    val pullFeedbackGiven = remember { mutableStateOf(false) }
    val pullConnection = remember {
        object : NestedScrollConnection {
            /**
             * Upward scroll first retracts the stretch before the column scrolls. For example,
             * with 30px of stretch and available.y = -50, used = max(-50, -30) = -30. The stretch
             * drops to 0, and the remaining -20 reaches the scroll.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // 往回推时先收回横幅。
                if (available.y < 0f && bannerExtraPx.floatValue > 0f) {
                    val used = maxOf(available.y, -bannerExtraPx.floatValue)
                    bannerExtraPx.floatValue += used
                    return Offset(0f, used)
                }
                return Offset.Zero
            }

            /**
             * Called after the scroll has consumed what it can, so a positive available.y means
             * the column is already at its top. Only drag input counts; fling deltas do not. Half
             * the leftover is added as stretch, but all of it is reported as consumed: a 40px pull
             * adds 20px.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (available.y > 0f && source == NestedScrollSource.UserInput && !pullFeedbackGiven.value) {
                    bannerExtraPx.floatValue += available.y * 0.5f
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            /**
             * When the finger lifts with the banner stretched, the latch is set before launching,
             * so no more stretch is added while the feedback runs. Velocity.Zero is returned, so
             * the column still receives the whole fling.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (bannerExtraPx.floatValue > 0f && !pullFeedbackGiven.value) {
                    pullFeedbackGiven.value = true
                    scope.launch { playPullFeedback(rootView, bannerExtraPx, pullFeedbackGiven) }
                }
                return Velocity.Zero
            }
        }
    }

    // 编辑昵称和签名：编辑面板从头像处以圆形展开，关闭时倒放。
    val circleAnim = remember { Animatable(0f) }
    val avatarShift = remember { Animatable(0f) }
    val contentFade = remember { Animatable(1f) }
    var editing by remember { mutableStateOf(false) }
    var editNickname by remember { mutableStateOf("") }
    var editSignature by remember { mutableStateOf("") }
    // Copies the saved values into the edit buffers, so closing without saving discards edits.
    // editing is set before the animations start, so the overlay composes first with radius
    // fraction 0. The circle runs for 650ms, and the shift and fade run in parallel for 340ms.
    fun openEditor() {
        editNickname = nickname
        editSignature = signature
        editing = true
        scope.launch {
            launch { circleAnim.animateTo(1f, tween(650, 0, FastOutSlowInEasing)) }
            launch { avatarShift.animateTo(1f, tween(340, 0, FastOutSlowInEasing)) }
            launch { contentFade.animateTo(0f, tween(340, 0, FastOutSlowInEasing)) }
        }
    }
    // editing is cleared only after reverseCircleTransition returns, so the overlay stays composed
    // for the whole reverse animation.
    fun closeEditor() {
        scope.launch {
            reverseCircleTransition(circleAnim, avatarShift, contentFade)
            editing = false
        }
    }
    // Intercepts back only while the overlay is shown; otherwise back goes to outer handlers.
    BackHandler(enabled = editing) { closeEditor() }

    val scrollState = rememberScrollState()
    // Reading floatValue here makes each change of the stretch recompose the screen, so the three
    // offsets below move together.
    val extraDp = with(density) { bannerExtraPx.floatValue.toDp() }

    Box(Modifier.fillMaxSize().background(PanelColor)) {
        // The nestedScroll modifier sits before verticalScroll, so the connection is the scroll's
        // parent and sees its pre- and post-scroll deltas. The graphicsLayer alpha fades the whole
        // column as one layer.
        Column(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = contentFade.value }
                .nestedScroll(pullConnection)
                .verticalScroll(scrollState)
        ) {
            Box(Modifier.fillMaxWidth()) {
                // The banner is 240dp tall plus the stretch; tapping it opens the background
                // chooser rather than a picker directly.
                OverlayBackground(
                    bgUri,
                    Modifier.fillMaxWidth().height(240.dp + extraDp).clickable { showBgChooser = true },
                )
                // The panel starts at 228dp, 12dp above the banner's bottom edge, so its rounded
                // top corners sit over the image. The 60dp top padding clears the avatar: the
                // avatar spans 149–279dp, and the text starts at 228 + 60 = 288dp.
                Column(
                    Modifier
                        .padding(top = 228.dp + extraDp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp, 18.dp, 0.dp, 0.dp))
                        .background(PanelColor)
                        .padding(top = 60.dp, bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The whole nickname and signature block is a single click target for the
                    // editor.
                    Column(
                        Modifier.fillMaxWidth().clickable { openEditor() }.padding(horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // An empty nickname shows the profile_no_nickname string instead.
                        Text(
                            text = nickname.ifEmpty { stringResource(R.string.profile_no_nickname) },
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The handle line and its spacer appear only when DataStore returns a
                        // non-empty name.
                        if (userName.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = "@$userName",
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f),
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        val quoteColor = Color(0xFF4A4458)
                        // The signature is flanked by two fixed-width 11dp glyph texts in
                        // quoteColor, and the row is nudged up 4dp.
                        Row(modifier = Modifier.offset(y = (-4).dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("\ua4b0", color = quoteColor, fontSize = 10.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.width(11.dp))
                            Spacer(modifier = Modifier.width(5.dp))
                            Text(
                                text = signature.ifEmpty { stringResource(R.string.profile_no_signature) },
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f),
                                fontSize = 15.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(modifier = Modifier.width(5.dp))
                            Text("\ua4b1", color = quoteColor, fontSize = 10.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.width(11.dp))
                        }
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    ) {
                        // Entries appear in this order. Circle, usage and settings are skipped
                        // when their callback is null; favorites always appears.
                        onOpenCircle?.let { ProfileListItem(stringResource(R.string.profile_circle), onClick = it) }
                        onOpenUsage?.let { ProfileListItem(stringResource(R.string.usage_token_stats), stringResource(R.string.usage_view), onClick = it) }
                        ProfileListItem(stringResource(R.string.favorites_title), stringResource(R.string.favorites_subtitle), onClick = onOpenFavorites)
                        onOpenSettings?.let { ProfileListItem("设置", onClick = it) }
                    }
                }
                // Composed after the column inside the same Box, so it draws on top of the panel
                // edge. Its top follows the banner stretch, and a tap opens the system picker for
                // any image type.
                ProfileAvatar(
                    avatarUri = avatarUri,
                    nickname = nickname,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 149.dp + extraDp)
                        .clickable { avatarPicker.launch("image/*") },
                )
            }
        }

        // The overlay is composed only while editing is true, so it covers the column in the outer
        // Box during the open animation, editing and the reverse animation.
        if (editing) {
            // 圆心在头像中心，半径随 circleAnim 从 0 扩到屏幕对角线。
            val avatarCenterY = with(density) { (149.dp + 65.dp).toPx() } + bannerExtraPx.floatValue - scrollState.value
            val fraction = circleAnim.value
            // The shape lambda reads fraction on each layout. At fraction 1 the radius equals the
            // box diagonal, which covers the whole box from any centre inside it; for example,
            // 1080×2400px gives a radius of about 2632px.
            val revealShape = GenericShape { size, _ ->
                val radius = hypot(size.width, size.height) * fraction
                addOval(Rect(Offset(size.width / 2f, avatarCenterY), radius))
            }
            // Clipping before background means only the circle is painted, and the children are
            // clipped to it too.
            Box(Modifier.fillMaxSize().clip(revealShape).background(PanelColor)) {
                IconButton(onClick = { closeEditor() }, modifier = Modifier.padding(4.dp)) {
                    Icon(Lucide.ChevronLeft, stringResource(R.string.back), Modifier.size(24.dp), MaterialTheme.colorScheme.onSurface)
                }
                // 头像随 avatarShift 上移。
                ProfileAvatar(
                    avatarUri = avatarUri,
                    nickname = nickname,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 149.dp)
                        .graphicsLayer { translationY = -with(density) { 90.dp.toPx() } * avatarShift.value },
                )
                // The fields start at 230dp. When avatarShift reaches 1, the overlay avatar has
                // moved up 90dp to span 59–189dp, which leaves a gap above the first field.
                Column(
                    Modifier.fillMaxWidth().padding(top = 230.dp, start = 28.dp, end = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val fieldShape = RoundedCornerShape(14.dp)
                    // Both fields edit the buffers only; nothing is persisted until save.
                    OutlinedTextField(
                        value = editNickname,
                        onValueChange = { editNickname = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = OnboardingScreenComposables.nicknamePlaceholder,
                        singleLine = true,
                        shape = fieldShape,
                    )
                    Spacer(Modifier.height(14.dp))
                    OutlinedTextField(
                        value = editSignature,
                        onValueChange = { editSignature = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = OnboardingScreenComposables.signaturePlaceholder,
                        singleLine = true,
                        shape = fieldShape,
                    )
                    // The save action below trims both values, stores them with UserProfileManager
                    // and then closes the editor. It is enabled only when editNickname is
                    // non-blank, so the saved nickname is never empty after trimming.
                    Spacer(Modifier.height(28.dp))
                    // 与引导页相同：昵称不能为空。
                    Button(
                        onClick = {
                            nickname = editNickname.trim()
                            signature = editSignature.trim()
                            UserProfileManager.setNickname(context, nickname)
                            UserProfileManager.setSignature(context, signature)
                            closeEditor()
                        },
                        enabled = editNickname.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(25.dp),
                    ) { Text(stringResource(R.string.profile_save), fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }

    if (showBgChooser) {
        // Built-in backgrounds are laid out two per row. With an odd count, the last row holds one
        // item whose weight(1f) gives it the full row width.
        AlertDialog(
            onDismissRequest = { showBgChooser = false },
            title = { Text(stringResource(R.string.onboarding_bg_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    BUILTIN_BACKGROUNDS.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            row.forEach { bg ->
                                Column(
                                    Modifier.weight(1f).clickable {
                                        // A built-in is stored as a "builtin:" + key string
                                        // through setBackgroundUri. A gallery image is instead
                                        // saved as a file path by saveBackgroundBitmap, so
                                        // OverlayBackground receives either form.
                                        val uri = "builtin:${bg.key}"
                                        UserProfileManager.setBackgroundUri(context, uri)
                                        bgUri = uri
                                        showBgChooser = false
                                    },
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // Previews are cropped to 16:9 regardless of the drawable's
                                    // own proportions.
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
                    showBgChooser = false
                    bgPicker.launch("image/*")
                }) { Text("从相册选择") }
            },
            dismissButton = {
                TextButton(onClick = { showBgChooser = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** 130dp 圆形头像；没有头像文件时显示昵称首字。 */
@Composable
private fun ProfileAvatar(avatarUri: String, nickname: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its alignment, padding and click apply outside the
    // 130dp circle. shadow is applied before clip so the shadow falls outside the circle, and the
    // border is drawn over the tinted background.
    Box(
        modifier = modifier
            .size(130.dp)
            .shadow(10.dp, CircleShape)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
            .border(2.dp, Color.White, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Decoding is redone only when avatarUri changes, and only when the path is non-empty and
        // the file exists; 512 is passed as the sample limit.
        val avatarBitmap = remember(avatarUri) {
            if (avatarUri.isNotEmpty() && File(avatarUri).exists()) decodeSampled(avatarUri, 512) else null
        }
        // There are three cases: a decoded bitmap is shown cropped to the circle; a set path that
        // yields no bitmap shows the person icon; an empty path shows the nickname's first
        // character, or the message_role_user string when the nickname is empty.
        if (avatarBitmap != null) {
            Image(avatarBitmap.asImageBitmap(), null, modifier = Modifier.size(130.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else if (avatarUri.isNotEmpty()) {
            Icon(Icons.Default.Person, null, modifier = Modifier.size(58.dp), tint = MaterialTheme.colorScheme.onSurface)
        } else {
            Text(
                text = nickname.take(1).ifEmpty { stringResource(R.string.message_role_user) },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 46.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** 账户页菜单项：标题 + 可选副标题 + 右箭头，与入场过渡的占位项同样式。 */
@Composable
private fun ProfileListItem(title: String, subtitle: String? = null, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // shadow comes before clip so the 1dp shadow stays outside the rounded shape. The click is
    // placed before the padding, so the whole card, padding included, responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth().shadow(1.dp, shape).clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) on the title pushes the subtitle and arrow to the right edge.
        Text(title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
        // Without a subtitle, the 8dp spacer is also omitted, so the arrow sits directly after the
        // title area.
        if (subtitle != null) {
            Text(subtitle, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(modifier = Modifier.width(8.dp))
        }
        Icon(imageVector = Icons.Default.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f))
    }
}
