/*
 * Keeps one background bitmap in process memory until it is cleared.
 */
package com.renveren.solme.ui.onboarding

import android.graphics.Bitmap

/**
 * 入口页「终态背景」缓存。
 *
 * 内存缓存（进程内单例）；[clear] 清空已缓存的图。
 */
object EntranceBgCache {

    /** 终态背景图。 */
    var bitmap: Bitmap? = null

    fun clear() {
        // Only drops the reference; the bitmap itself is not recycled here.
        bitmap = null
    }
}
