package com.renveren.solme.ui.chat

import android.graphics.Bitmap
import android.util.LruCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 头像位图缓存，键为头像文件路径；聊天页与首页共用，避免重复解码。 */
internal val avatarBitmapCache = LruCache<String, Bitmap>(64)

/** 聊天头像解码的目标边长（像素）。 */
internal const val AVATAR_TARGET_SIZE = 256

/**
 * 预先解码一批头像到缓存（首页加载会话后调用），已缓存的路径跳过。
 */
suspend fun preloadAvatarBitmaps(paths: List<String>) = withContext(Dispatchers.IO) {
    for (path in paths) {
        if (avatarBitmapCache.get(path) == null) {
            decodeAvatarBitmap(path, path, AVATAR_TARGET_SIZE)
        }
    }
}
