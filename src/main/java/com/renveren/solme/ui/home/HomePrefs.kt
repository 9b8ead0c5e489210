/*
 * Stores the home page backdrop as keys in a private SharedPreferences file plus one image file
 * under filesDir, and emits a timestamp after each save, clear or blur change. A save writes a new
 * file first; replaceBackdrop then points the preference at it and deletes the previous file. A
 * failed or empty write deletes the new file and keeps the old backdrop. Readers check that the
 * stored file still exists, and the ratio reads as 0 whenever that check fails.
 */
package com.renveren.solme.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

/**
 * 消息页（主页）背景：图片或 GIF 的路径、宽高比、拖动位置与羽化开关。
 *
 * 文件存放在 filesDir/home_backdrop/，每次保存换新文件名并删除旧文件。
 * 每次改动都会更新 [changes]（时间戳），界面收集它来重读设置。
 */
object HomePrefs {
    private const val TAG = "HomePrefs"
    private const val PREF = "home_prefs"
    private const val KEY_BACKDROP_PATH = "backdrop_path"
    /** 背景图的高/宽比，0 表示没有背景 */
    private const val KEY_BACKDROP_RATIO = "backdrop_ratio"
    /** 背景拖动位置（占可拖动范围的比例） */
    private const val KEY_BACKDROP_OFFSET = "backdrop_offset"
    private const val KEY_BLUR = "backdrop_blur"
    private const val DIR = "home_backdrop"

    /**
     * Starts at 0; each change sets the current millisecond time, which differs from the last
     * value, so the StateFlow emits it instead of dropping it as equal.
     */
    private val _changes = MutableStateFlow(0L)
    /** 最近一次改动的时间戳；新订阅者立即收到当前值。 */
    val changes: StateFlow<Long> = _changes.asStateFlow()

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun notifyChanged() {
        _changes.value = System.currentTimeMillis()
    }

    /** 当前背景文件路径；未设置或文件已不存在时为 null。 */
    fun getBackdropPath(context: Context): String? =
        prefs(context).getString(KEY_BACKDROP_PATH, null)?.takeIf { File(it).exists() }

    fun isBlurEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BLUR, false)

    fun setBlurEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_BLUR, enabled).apply()
        notifyChanged()
    }

    /** 背景图的高/宽比；没有背景时为 0（主页据此决定背景能否拖动）。 */
    fun getBackdropRatio(context: Context): Float =
        if (getBackdropPath(context) == null) 0f else prefs(context).getFloat(KEY_BACKDROP_RATIO, 0f)

    /**
     * A fraction of the draggable range, 0 by default; unlike the ratio, it does not check that
     * the backdrop file exists.
     */
    fun getBackdropOffset(context: Context): Float =
        prefs(context).getFloat(KEY_BACKDROP_OFFSET, 0f)

    /**
     * Stored without notifyChanged, so saving a drag position does not emit on changes.
     */
    fun setBackdropOffset(context: Context, fraction: Float) {
        prefs(context).edit().putFloat(KEY_BACKDROP_OFFSET, fraction).apply()
    }

    /** 把位图存为 JPEG 背景；ratio 为高/宽比。写入失败时保留原背景。 */
    fun saveBitmap(context: Context, bitmap: Bitmap, ratio: Float) {
        val file = newFile(context, "jpg")
        try {
            // JPEG at quality 95; an exception while writing deletes the partial file and returns
            // before replaceBackdrop, leaving the old backdrop in place.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        } catch (e: Exception) {
            SolmeLog.w(TAG, "saveBitmap failed", e)
            file.delete()
            return
        }
        replaceBackdrop(context, file, ratio)
    }

    /** 把选中的 GIF 原样复制为背景（保留动画）；宽高比从文件头读取。 */
    fun saveGif(context: Context, uri: Uri) {
        val file = newFile(context, "gif")
        try {
            val input = context.contentResolver.openInputStream(uri) ?: return
            input.use { src -> file.outputStream().use { src.copyTo(it) } }
        } catch (e: Exception) {
            SolmeLog.w(TAG, "saveGif failed", e)
            file.delete()
            return
        }
        // Reads the bounds only, so width and height come from the header without decoding pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        // The ratio is height over width; for example, 480×800 gives about 1.667. Sizes that
        // cannot be read store 0, the same value getBackdropRatio reports when there is no
        // backdrop.
        val ratio = if (opts.outWidth > 0 && opts.outHeight > 0) opts.outHeight.toFloat() / opts.outWidth else 0f
        replaceBackdrop(context, file, ratio)
    }

    /** 恢复默认背景：清掉设置并删除文件。 */
    fun clearBackdrop(context: Context) {
        // The path is read before the keys are removed, so its file can still be deleted
        // afterwards.
        val old = prefs(context).getString(KEY_BACKDROP_PATH, null)
        prefs(context).edit()
            .remove(KEY_BACKDROP_PATH)
            .remove(KEY_BACKDROP_RATIO)
            .remove(KEY_BACKDROP_OFFSET)
            .apply()
        // runCatching drops any delete error; the preferences are already cleared either way.
        old?.let { runCatching { File(it).delete() } }
        notifyChanged()
    }

    private fun newFile(context: Context, ext: String): File {
        // mkdirs runs on every call and has no effect when the directory already exists.
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        // A fresh name each time, so the file the stored path still points to is never overwritten.
        return File(dir, "home_${System.currentTimeMillis()}.$ext")
    }

    private fun replaceBackdrop(context: Context, file: File, ratio: Float) {
        // A write that produced nothing drops the new file and returns without notifying, keeping
        // the current backdrop.
        if (!file.exists() || file.length() == 0L) {
            file.delete()
            return
        }
        val old = prefs(context).getString(KEY_BACKDROP_PATH, null)
        prefs(context).edit()
            .putString(KEY_BACKDROP_PATH, file.absolutePath)
            .putFloat(KEY_BACKDROP_RATIO, ratio)
            .apply()
        // The old file is deleted only after the new path is stored, and never when it is the same
        // file.
        if (old != null && old != file.absolutePath) runCatching { File(old).delete() }
        notifyChanged()
    }
}
