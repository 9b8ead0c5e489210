/*
 * Lets the user set, reset or feather the message-page backdrop, all stored through HomePrefs. The
 * screen keeps the backdrop path and the feather flag in state and refreshes both from every
 * HomePrefs change. Its own controls only write to HomePrefs. A picked image is saved on the IO
 * dispatcher: a GIF is kept as a file, and any other image is downscaled and stored with its
 * height-to-width ratio.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.ui.home.HomePrefs
import com.renveren.solme.ui.theme.LocalSolmeColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 子页面：消息页背景。选一张图片或 GIF（GIF 原样保存，保留动画），可开启羽化，可恢复默认。
 */
@Composable
fun HomeBackdropSettingsScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    val scope = rememberCoroutineScope()
    // A non-null path means a custom backdrop is set, which drives both subtitles and whether the
    // reset button appears.
    val homeBackdropPath = remember { mutableStateOf(HomePrefs.getBackdropPath(context)) }
    val homeBackdropFeather = remember { mutableStateOf(HomePrefs.isBlurEnabled(context)) }
    var showDialog by remember { mutableStateOf(false) }

    // Every HomePrefs change (here or elsewhere) rereads the path and the feather switch.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the collection starts once when the screen enters composition and is
        // cancelled when it leaves. The collector receives both state holders.
        HomePrefs.changes.collect(BackdropCollector(context, homeBackdropPath, homeBackdropFeather))
    }

    // A null uri means the picker was cancelled, and nothing is saved. Decoding and writing run on
    // the IO dispatcher, off the main thread.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { withContext(Dispatchers.IO) { saveHomeBackdrop(context, it) } } }
    }

    Scaffold(
        topBar = { SettingsSubTopBar(title = "消息页背景", onBack = onBack) },
        containerColor = colors.pageBg
    ) { pv ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pv)
                .verticalScroll(rememberScrollState())
        ) {
            SettingsSection("背景") {
                // Tapping the row only opens the dialog; picking and resetting happen from the
                // dialog buttons.
                SettingsItem(
                    icon = Icons.Default.Image,
                    title = "消息页背景",
                    subtitle = if (homeBackdropPath.value != null) stringResource(R.string.message_settings_backdrop_custom)
                        else stringResource(R.string.message_settings_backdrop_default),
                    onClick = { showDialog = true }
                )
                // The switch writes to HomePrefs only. Its checked value comes from
                // homeBackdropFeather, which the change collector updates.
                SettingsToggleItem(
                    icon = Icons.Default.BlurOn,
                    title = "背景羽化",
                    subtitle = "背景边缘柔和过渡",
                    checked = homeBackdropFeather.value,
                    onCheckedChange = { HomePrefs.setBlurEnabled(context, it) }
                )
            }
        }
    }

    if (showDialog) {
        // Each button closes the dialog before it acts, so the picker or the reset never runs with
        // the dialog still open.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("消息页背景") },
            text = {
                Text(
                    if (homeBackdropPath.value != null) stringResource(R.string.message_settings_backdrop_custom)
                    else stringResource(R.string.message_settings_backdrop_default)
                )
            },
            confirmButton = {
                TextButton(onClick = { showDialog = false; pickImage.launch("image/*") }) { Text("选择图片或 GIF") }
            },
            dismissButton = {
                // Reset is offered only while a custom backdrop is set.
                if (homeBackdropPath.value != null) {
                    // Clearing goes through HomePrefs, so the path state changes through the same
                    // collector as every other change.
                    TextButton(onClick = { showDialog = false; HomePrefs.clearBackdrop(context) }) { Text("恢复默认") }
                }
                TextButton(onClick = { showDialog = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}

/** GIF 原样保存；其他图片解码（长边不超过 2560）后存为 JPEG，ratio 为高/宽比。 */
private fun saveHomeBackdrop(context: Context, uri: Uri) {
    // The content resolver's MIME type decides the branch. A GIF is kept as it is, so its
    // animation survives, while any other type is decoded.
    if (context.contentResolver.getType(uri) == "image/gif") {
        saveHomeGif(context, uri)
        return
    }
    // The first pass sets inJustDecodeBounds, so only the image dimensions are read and no pixels
    // are allocated.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // The sample size doubles until the longer side divided by it is at most 2560, with integer
    // division. For example, 6000×4000 gives 6000, then 3000, then 1500, so the sample is 4. If
    // the bounds pass read nothing, the sizes are not positive and the sample stays 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2560) sample *= 2
    // A new stream is opened because the bounds pass used up the first one. If decoding fails or
    // the stream cannot be opened, the function returns without saving anything.
    val bitmap = context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return
    // The ratio is height over width of the decoded bitmap. The 6000×4000 example decodes to
    // 1500×1000, so the ratio is 1000/1500 ≈ 0.667.
    saveHomeBitmap(context, bitmap, bitmap.height.toFloat() / bitmap.width)
}
