/*
 * Plays a one-time entrance animation over the whole screen: a background image grows from a
 * card-sized rectangle into a full-width 240dp header, then a panel, avatar, nickname, signature
 * and username slide or fade in, and finally the whole layer fades out before two callbacks run.
 * EntranceTransitionOverlay reads the profile values once and owns one Animatable per element. A
 * single LaunchedEffect timeline starts each animation, and the layout reads those values mostly
 * inside graphicsLayer blocks. FlyingBackground interpolates the header geometry,
 * OverlayBackground picks a built-in drawable, a decoded file or a gradient, and decodeSampled
 * keeps decoded bitmaps within a pixel bound.
 */
package com.renveren.solme.ui.onboarding

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.user.UserProfileManager
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 面板底色。 */
private val PanelColor = Color(0xFFFAFAF8)

/**
 * 入场过渡覆盖层：背景从卡片位置飞展到顶部，随后面板、头像、昵称、签名依次入场，
 * 最后整体淡出，并先后回调 onReveal、onFinished。
 */
@Composable
fun EntranceTransitionOverlay(
    onReveal: () -> Unit,
    onFinished: () -> Unit
) {
    // 从本地读取用户资料，与账户页同源。
    val context = LocalContext.current
    // Each profile value is wrapped in remember with no key, so it is read once when the overlay
    // enters composition; later changes to the stored profile are not seen during the animation.
    val bgUri = remember { UserProfileManager.getBackgroundUri(context) }
    val avatarUri = remember { UserProfileManager.getAvatarUri(context) }
    val nickname = remember { UserProfileManager.getNickname(context) }
    val signature = remember { UserProfileManager.getSignature(context) }
    val userName = remember { DataStore.getEffectiveUserName(context) }
    // An empty background URI selects the fade-in path in the timeline below and sets the starting
    // alpha of the background layer.
    val hasImageBg = bgUri.isNotEmpty()

    // 各元素的入场进度/透明度(0→1)；overlayAlpha 控制整个覆盖层淡出。
    val bgProgress = remember { Animatable(0f) }
    // With an image background, the layer is opaque from the start and only its geometry animates;
    // without one, it starts invisible and is faded in.
    val bgAlpha = remember { Animatable(if (hasImageBg) 1f else 0f) }
    val overlayAlpha = remember { Animatable(1f) }
    val panelProgress = remember { Animatable(0f) }
    val avatarProgress = remember { Animatable(0f) }
    val nicknameProgress = remember { Animatable(0f) }
    val signatureProgress = remember { Animatable(0f) }
    val userNameAlpha = remember { Animatable(0f) }

    // The Unit key runs this timeline once. Each launch starts a child coroutine while the parent
    // keeps sleeping, so start times are cumulative delays whatever each animation lasts:
    // background 360 ms, panel 1060, avatar 1780, nickname and signature 2200, username 2620,
    // fade-out 3120, onFinished 3740. If the overlay leaves composition early, the coroutine is
    // cancelled and neither callback runs.
    LaunchedEffect(Unit) {
        delay(360)
        if (hasImageBg) {
            launch { animateBackgroundProgressIn(bgProgress) }
        } else {
            // 无背景图：只做淡入，随后直接到位。
            launch { animateBackgroundAlphaThenSnap(bgAlpha, bgProgress) }
        }
        delay(700)
        launch { animatePanelProgressIn(panelProgress) }
        delay(720)
        launch { animateAvatarProgressIn(avatarProgress) }
        delay(420)
        launch { animateNicknameProgressIn(nicknameProgress) }
        launch { animateSignatureProgressIn(signatureProgress) }
        delay(420)
        launch { animateUserNameAlphaIn(userNameAlpha) }
        delay(500)
        // The fade ends at 3670 ms. onReveal fires at 3320 ms, while the overlay is still partly
        // opaque, and onFinished fires after the fade is complete.
        launch { animateOverlayAlphaOut(overlayAlpha) }
        delay(200)
        onReveal()
        delay(420)
        onFinished()
    }

    // Alpha is applied in graphicsLayer before background, so the fade-out also covers the
    // PanelColor fill and the content behind becomes visible.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = overlayAlpha.value }
            .background(PanelColor)
    ) {
        val density = LocalDensity.current
        val screenHeightPx = with(density) { maxHeight.toPx() }
        val screenWidthPx = with(density) { maxWidth.toPx() }
        // The status-bar inset is used only for the fallback start position, so the estimated card
        // sits 170dp below the status bar.
        val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        // 有卡片锚点时从卡片实际位置起飞，否则按默认卡片几何估算。
        val startTop = if (EntranceCardAnchor.valid) EntranceCardAnchor.topPx else with(density) { (statusBarTop + 170.dp).toPx() }
        // The fallback width is the full width minus 56dp. For example, a 400dp-wide screen gives
        // a 344dp start width.
        val startWidth = if (EntranceCardAnchor.valid) EntranceCardAnchor.widthPx else with(density) { (maxWidth - 56.dp).toPx() } // 默认卡片左右各留 28dp
        // The fallback height is 16:9 of the start width, so the 344dp example starts 193.5dp
        // tall.
        val startHeight = if (EntranceCardAnchor.valid) EntranceCardAnchor.heightPx else 9f * startWidth / 16f

        // Pixel anchors are converted back to Dp here because FlyingBackground interpolates in Dp.
        FlyingBackground(
            bgProgress = bgProgress,
            bgAlpha = bgAlpha,
            bgUri = bgUri,
            startTop = with(density) { startTop.toDp() },
            startWidth = with(density) { startWidth.toDp() },
            startHeight = with(density) { startHeight.toDp() },
            screenWidth = maxWidth,
        )

        // 面板顶部圆角条，随面板进度从屏幕下方升起。
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = 228.dp)
                .fillMaxWidth()
                .height(32.dp)
                .graphicsLayer {
                    // At progress 0 the strip is pushed down a full screen height, below the
                    // visible area; at 1 it sits at 228dp, overlapping the bottom 12dp of the
                    // 240dp header.
                    translationY = screenHeightPx * (1f - panelProgress.value)
                }
                .clip(RoundedCornerShape(18.dp, 18.dp, 0.dp, 0.dp))
                .background(PanelColor),
        )

        // The content starts at 240dp + 48dp = 288dp from the top, below the avatar, which spans
        // 149dp to 279dp.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = 240.dp)
                .fillMaxWidth()
                .padding(top = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The nickname and signature fall back to string resources only when empty, so
                // these fallbacks never reach the user-name line.
                val displayNick = nickname.ifEmpty { stringResource(R.string.profile_no_nickname) }
                Text(
                    text = displayNick,
                    // 昵称从左侧滑入并淡入
                    modifier = Modifier.graphicsLayer {
                        // At progress 0 the nickname is shifted left by 60% of the screen width
                        // and is fully transparent; both values reach their resting state together
                        // at progress 1.
                        translationX = -screenWidthPx * 0.6f * (1f - nicknameProgress.value)
                        alpha = nicknameProgress.value
                    },
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The handle line and its 2dp spacer are omitted entirely when the effective user
                // name is empty, so the signature row moves up instead of leaving a gap.
                if (userName.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "@$userName",
                        modifier = Modifier.graphicsLayer {
                            alpha = userNameAlpha.value
                        },
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                val displaySig = signature.ifEmpty { stringResource(R.string.profile_no_signature) }
                val quoteColor = Color(0xFF4A4458)
                // 签名行从右侧滑入并淡入
                Row(
                    modifier = Modifier
                        .offset(y = (-4).dp)
                        .graphicsLayer {
                            // This mirrors the nickname with a positive shift, so the signature
                            // enters from the right. Both are started in the same instant of the
                            // timeline.
                            translationX = screenWidthPx * 0.6f * (1f - signatureProgress.value)
                            alpha = signatureProgress.value
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The signature text is flanked by two fixed 11dp-wide glyphs with 5dp gaps.
                    // The middle text is limited to one line with an ellipsis, so long signatures
                    // do not push the glyphs apart beyond the row width.
                    Text("\ua4b0", color = quoteColor, fontSize = 10.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.width(11.dp))
                    Spacer(modifier = Modifier.width(5.dp))
                    Text(text = displaySig, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(modifier = Modifier.width(5.dp))
                    Text("\ua4b1", color = quoteColor, fontSize = 10.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.width(11.dp))
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
            // The menu list reuses panelProgress with the same full-screen-height shift as the
            // rounded strip, so the two rise as one panel.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).graphicsLayer {
                    translationY = screenHeightPx * (1f - panelProgress.value)
                }) {
                OverlayListItem(stringResource(R.string.profile_circle))
                OverlayListItem(stringResource(R.string.usage_token_stats), stringResource(R.string.usage_view))
                OverlayListItem(stringResource(R.string.favorites_title), stringResource(R.string.favorites_subtitle))
            }
        }

        // 头像：从屏幕上方落入并淡入。
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = 149.dp)
                .size(130.dp)
                .graphicsLayer {
                    // At progress 0 the avatar is raised 529dp, putting its 149dp offset at -380dp
                    // and its bottom edge at -250dp, fully above the screen.
                    translationY =
                        -with(density) { 529.dp.toPx() } * (1f - avatarProgress.value)
                    // The opacity stays 0 until progress 0.06, then rises three times as fast and
                    // is clamped. For example, at 0.2 it is 0.42, and it reaches 1 at about 0.39,
                    // so the avatar is opaque well before it lands.
                    alpha = ((avatarProgress.value - 0.06f) * 3f).coerceIn(0f, 1f)
                }
                .shadow(10.dp, CircleShape)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
                .border(2.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The file must both be named and exist. If decoding still fails, a person icon is
            // shown instead of a blank circle.
            if (avatarUri.isNotEmpty() && File(avatarUri).exists()) {
                // The remember has no key because avatarUri itself is remembered once above and
                // cannot change during this composition.
                val avatarBitmap = remember { decodeSampled(avatarUri, 512) }
                if (avatarBitmap != null) {
                    Image(avatarBitmap.asImageBitmap(), null, modifier = Modifier.size(130.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Default.Person, null, modifier = Modifier.size(58.dp), tint = MaterialTheme.colorScheme.onSurface)
                }
            } else {
                // Without an avatar file, the first character of the nickname is shown, and the
                // role string is used only when the nickname is empty.
                val displayInitial = nickname.take(1).ifEmpty { stringResource(R.string.message_role_user) }
                Text(
                    text = displayInitial,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 46.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** 背景飞行层：从卡片几何插值到顶部满宽、240dp 高的区域。 */
@Composable
private fun BoxScope.FlyingBackground(
    bgProgress: Animatable<Float, AnimationVector1D>,
    bgAlpha: Animatable<Float, AnimationVector1D>,
    bgUri: String,
    startTop: Dp,
    startWidth: Dp,
    startHeight: Dp,
    screenWidth: Dp,
) {
    // Reading bgProgress.value here makes this composable recompose on every frame, because offset
    // and size take plain Dp values rather than a layer lambda.
    val progress = bgProgress.value
    // 宽：卡片宽 → 满屏宽
    val width = (screenWidth - startWidth) * progress + startWidth
    // 高：卡片高 → 240dp
    val height = (240.dp - startHeight) * progress + startHeight
    // 顶：卡片顶 → 0
    val top = startTop * (1f - progress)
    // Linear interpolation, for example: at progress 0.5 with a 400dp screen and a 344dp card,
    // width = 56 × 0.5 + 344 = 372dp, and a 193.5dp start height gives 216.75dp. The corner radius
    // stays 16dp up to progress 0.88; at 0.94 it is 8dp.
    Box(
        Modifier
            .align(Alignment.TopCenter)
            .offset(y = top)
            .size(width = width, height = height)
            // 进度末段(0.88→1)圆角从 16dp 收至 0。
            .clip(RoundedCornerShape((16f * (1f - ((progress - 0.88f) / 0.12f).coerceIn(0f,1f))).dp))
            .graphicsLayer { alpha = bgAlpha.value },
        contentAlignment = Alignment.TopStart,
    ) { OverlayBackground(bgUri, Modifier.fillMaxSize()) }
}

/**
 * 入场与账户页共用的背景绘制：
 * 内置图或本地文件图 → Crop 裁切填充；
 * 文件不存在或解码失败 → 渐变背景。
 */
@Composable
internal fun OverlayBackground(bgUri: String, modifier: Modifier = Modifier) {
    // The branches are checked in order. A built-in key wins even when a file with that name
    // exists, and any other string falls back to the gradient unless it names an existing file.
    when {
        // 内置预设背景
        bgUri.startsWith("builtin:") -> {
            // Only the text after the last colon is used, and any unrecognised key draws bg_star
            // rather than failing.
            val key = bgUri.substringAfterLast(':')
            val drawableId = when (key) {
                "bg_aurora" -> com.renveren.solme.R.drawable.bg_aurora
                "bg_sunset" -> com.renveren.solme.R.drawable.bg_sunset
                "bg_morandi" -> com.renveren.solme.R.drawable.bg_morandi
                else -> com.renveren.solme.R.drawable.bg_star
            }
            Image(
                painter = painterResource(id = drawableId),
                contentDescription = null,
                modifier = modifier,
                contentScale = ContentScale.Crop,
            )
        }
        // The remember is keyed on bgUri, so a different path re-runs the cache check and the
        // decode; the same path reuses the bitmap across recompositions.
        bgUri.isNotEmpty() && File(bgUri).exists() -> {
            // Prefer the already-decoded cached bitmap; decode the file only when the cache is empty.
            val bgBitmap = remember(bgUri) {
                EntranceBgCache.bitmap ?: decodeSampled(bgUri, 1600)
            }
            if (bgBitmap != null) {
                Image(bgBitmap.asImageBitmap(), null, modifier = modifier, contentScale = ContentScale.Crop)
            } else {
                OverlayGradient(modifier)
            }
        }
        else -> OverlayGradient(modifier)
    }
}

/** 按 2 的幂采样解码图片，使宽高都不超过 maxDim；失败返回 null。 */
internal fun decodeSampled(path: String, maxDim: Int): Bitmap? = try {
    // With inJustDecodeBounds, this first decode reads only the image dimensions into bounds and
    // allocates no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    // The sample size doubles until both sides fit. For example, 4000×3000 with maxDim 1600 goes 1
    // → 2 (2000 wide, still too big) → 4 (1000×750). Integer division lets 3200 wide stop at 2,
    // since 1600 is not greater than 1600.
    var sample = 1
    // If the bounds could not be read, the dimensions are not positive, so the loop exits at 1 and
    // the second decode returns null.
    while (bounds.outWidth / sample > maxDim || bounds.outHeight / sample > maxDim) sample *= 2
    BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
} catch (e: Exception) { null }

@Composable
private fun OverlayGradient(modifier: Modifier = Modifier) {
    // This is the fallback for an empty URI, a missing file or a failed decode, filling whatever
    // size the caller's modifier gives.
    Box(modifier.background(Brush.verticalGradient(0f to Color(0xFF241545), 0.45f to Color(0xFF3C2370), 1f to Color(0xFF6B4BA8))))
}

// 账户面板菜单项占位：标题 + 可选副标题 + 右箭头。
@Composable
private fun OverlayListItem(title: String, subtitle: String? = null) {
    // The same shape is passed to shadow, clip and border, so all three follow the same 14dp
    // corners.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier.fillMaxWidth().shadow(1.dp, shape).clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f), shape)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the remaining width via weight, which pushes the optional subtitle and
        // the arrow to the end of the row. The 8dp spacer is added only when a subtitle exists.
        Text(title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
        if (subtitle != null) { Text(subtitle, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis); Spacer(modifier = Modifier.width(8.dp)) }
        Icon(imageVector = Icons.Default.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f))
    }
}
