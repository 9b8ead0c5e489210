/*
 * Builds a settings sub-page that shows two payment QR codes and lets the user save either one to
 * the device gallery. The page shows one of three states in a fixed order: a blocked notice if
 * SignatureGate rejects the build, then a closed notice if the remote flag is off, and otherwise
 * the QR cards. A card's button only records which drawable was picked in dialogRes, and that
 * state opens a preview dialog. Confirming the dialog calls saveQrToGallery, which takes the
 * MediaStore path on Android 10 and later and writes a file directly on older versions.
 */
package com.renveren.solme.ui.settings

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.update.SignatureGate
import com.renveren.solme.data.update.VersionChecker
import com.renveren.solme.ui.theme.LocalSolmeColors
import java.io.File
import java.io.FileOutputStream

/**
 * 子页面：支持一下作者（仅官方构建可用）。
 *
 * 门控顺序：
 *   1) 非官方构建（SignatureGate）→ 只显示「已屏蔽」；
 *   2) 远端支持开关关闭 → 只显示「已关闭」；
 *   3) 否则显示微信收款码 + 支付宝收款码。
 */
@Composable
fun SupportScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current

    // 本地硬校验：官方构建与否（非官方构建屏蔽此功能）
    val isOfficial = remember { SignatureGate.isOfficialBuild(context) }

    // 远端开关（后台拉取；未取到结果时默认放开）
    var remote by remember { mutableStateOf<VersionChecker.RemoteResult?>(null) }
    // The Unit key makes the fetch run once, when the screen enters composition, not on every
    // recomposition. Assigning remote triggers a recomposition that re-reads supportEnabled.
    LaunchedEffect(Unit) { remote = VersionChecker.fetchAll() }
    // While remote is still null, the support feature counts as enabled. So the QR cards can
    // appear first and then be replaced by the closed notice once the fetch returns with support
    // disabled.
    val supportEnabled = remote?.supportEnabled ?: true

    // 保存对话框当前展示的收款码
    var dialogRes by remember { mutableStateOf<Int?>(null) }

    Scaffold(
        topBar = { SettingsSubTopBar(title = stringResource(R.string.about_support), onBack = onBack) },
        containerColor = colors.pageBg
    ) { pv ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pv)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The order of the branches matters: a non-official build shows the blocked notice
            // even when the remote flag enables support.
            when {
                !isOfficial -> {
                    Spacer(Modifier.height(60.dp))
                    Text(
                        stringResource(R.string.support_blocked_title),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.support_blocked_msg),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )
                }

                !supportEnabled -> {
                    Spacer(Modifier.height(60.dp))
                    Text(
                        stringResource(R.string.support_closed_msg),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )
                }

                else -> {
                    Text(
                        stringResource(R.string.support_intro),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        modifier = Modifier.padding(horizontal = 8.dp)
                    )
                    Spacer(Modifier.height(20.dp))

                    // onSave does not save anything itself. It only sets dialogRes, which opens
                    // the preview dialog; the real save happens in that dialog's confirm button.
                    QrCard(
                        title = stringResource(R.string.support_wechat),
                        imageRes = R.drawable.support_wechat_qr,
                        onSave = { dialogRes = R.drawable.support_wechat_qr }
                    )
                    Spacer(Modifier.height(14.dp))
                    QrCard(
                        title = stringResource(R.string.support_alipay),
                        imageRes = R.drawable.support_alipay_qr,
                        onSave = { dialogRes = R.drawable.support_alipay_qr }
                    )

                    Spacer(Modifier.height(20.dp))
                    Text(
                        stringResource(R.string.support_thanks),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.5.sp
                    )
                }
            }
        }
    }

    // 保存二维码对话框：点确定 → 保存到相册
    dialogRes?.let { res ->
        AlertDialog(
            onDismissRequest = { dialogRes = null },
            title = {
                Text(
                    stringResource(
                        if (res == R.drawable.support_wechat_qr) R.string.support_wechat
                        else R.string.support_alipay
                    ),
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Image(
                    painter = painterResource(res),
                    contentDescription = null,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val ok = saveQrToGallery(context, res)
                    Toast.makeText(
                        context,
                        if (ok) context.getString(R.string.support_saved)
                        else context.getString(R.string.support_save_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                    dialogRes = null
                }) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { dialogRes = null }) { Text("取消") }
            }
        )
    }
}

/**
 * Draws one rounded card with a title, a 220 dp QR image and a save button that forwards the click
 * to onSave unchanged. The title is also used as the image's content description for
 * accessibility.
 */
@Composable
private fun QrCard(title: String, imageRes: Int, onSave: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Image(
                painter = painterResource(imageRes),
                contentDescription = title,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .size(220.dp)
                    .padding(4.dp)
            )
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onClick = onSave, shape = RoundedCornerShape(50)) {
                Text("保存")
            }
        }
    }
}

/** 把 drawable 中的收款码保存到系统相册（Pictures/Solme）。 */
private fun saveQrToGallery(context: Context, res: Int): Boolean {
    return try {
        // decodeResource returns null when the drawable cannot be decoded as a bitmap, and that
        // case reports failure without touching storage.
        val bmp = BitmapFactory.decodeResource(context.resources, res) ?: return false
        // The file name gets a millisecond timestamp, so repeated saves do not collide. For
        // example, at 123456 ms the support_wechat_qr drawable becomes solme_support_123456.png,
        // and any other drawable gets a .jpg extension.
        val name = "solme_support_${System.currentTimeMillis()}" +
            if (res == R.drawable.support_wechat_qr) ".png" else ".jpg"
        // The format follows the same drawable check as the extension and MIME type, so all three
        // always agree. The quality value of 95 used later only affects JPEG, because PNG
        // compression is lossless.
        val format = if (res == R.drawable.support_wechat_qr)
            Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG

        // From Android 10, the image is inserted through MediaStore with RELATIVE_PATH, which
        // places it under Pictures/Solme without building a file path. Older versions take the
        // branch that writes into the public Pictures directory directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, if (res == R.drawable.support_wechat_qr) "image/png" else "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Solme")
            }
            // insert returns null when the provider refuses the row, and that is treated as a
            // failed save.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // A null stream or a false result from compress both give written = false. The use
            // block closes the stream even when compress throws.
            val written = context.contentResolver.openOutputStream(uri)?.use { bmp.compress(format, 95, it) } ?: false
            // Removes the row created by insert, so a failed write does not leave an empty image
            // entry in the gallery.
            if (!written) context.contentResolver.delete(uri, null, null)
            written
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Solme")
            // The result of mkdirs is ignored. If the directory is still missing, FileOutputStream
            // throws, and the outer catch turns that into false.
            dir.mkdirs()
            val file = File(dir, name)
            FileOutputStream(file).use { bmp.compress(format, 95, it) }
            // Asks the media scanner to index the new file; without this, the gallery may not list
            // it until a later scan.
            MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
            true
        }
    } catch (e: Exception) {
        // Any exception, such as a storage write that is refused on the older path, is reported as
        // a failed save. The caller shows that as the failure toast.
        false
    }
}
