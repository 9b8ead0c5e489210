/*
 * Stores a preferred refresh rate in its own preferences file and applies it to a window by
 * choosing a matching display mode. FPS_AUTO, the default, requests no mode at all. A window
 * changes only when applyToWindow or applyToActivity is called for it, so each window must be
 * handled separately after the setting changes.
 */
package com.renveren.solme.ui.settings

import android.app.Activity
import android.content.Context
import android.view.Window
import androidx.core.content.ContextCompat
import com.renveren.solme.R
import kotlin.math.abs

object FrameRateManager {
    const val PREF_NAME = "frame_rate_settings"
    const val KEY_FPS = "target_fps"
    const val FPS_AUTO = -1

    /**
     * Pairs each rate with its label resource. FPS_AUTO is -1, so it cannot collide with a real
     * rate.
     */
    val FPS_OPTIONS: List<Pair<Int, Int>> = listOf(
        FPS_AUTO to R.string.settings_fps_auto,
        60 to R.string.settings_fps_60,
        90 to R.string.settings_fps_90,
        120 to R.string.settings_fps_120
    )

    fun getTargetFps(context: Context): Int {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_FPS, FPS_AUTO)
    }

    fun setTargetFps(context: Context, fps: Int) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_FPS, fps).apply()
    }

    /**
     * AUTO returns early and leaves the window's preferred mode as it is. No modes or no
     * matching rate also leave the window unchanged.
     */
    fun applyToWindow(window: Window) {
        val fps = getTargetFps(window.context)
        if (fps == FPS_AUTO) return

        val display = ContextCompat.getDisplayOrDefault(window.context)
        val currentMode = @Suppress("DEPRECATION") display.mode
        val allModes = display.supportedModes

        if (allModes.isEmpty()) return

        // find mode matching the target refresh rate, prefer same resolution
        val candidates = allModes.filter { abs(it.refreshRate - fps) <= 1f }
        if (candidates.isEmpty()) return

        // prefer the closest physical resolution
        val best = candidates.sortedBy { mode ->
            abs(mode.physicalWidth - currentMode.physicalWidth) +
                abs(mode.physicalHeight - currentMode.physicalHeight)
        }.first()

        if (best.modeId == currentMode.modeId) return

        val attrs = window.attributes
        // The attributes must be assigned back to the window for the new preferred mode to take
        // effect.
        attrs.preferredDisplayModeId = best.modeId
        window.attributes = attrs
    }

    fun applyToActivity(activity: Activity) {
        applyToWindow(activity.window)
    }

    /**
     * Rates are truncated to Int, so 59.94 becomes 59. Rates repeated across resolutions are then
     * merged and the list is sorted in ascending order.
     */
    fun getSupportedRefreshRates(context: Context): List<Int> {
        val display = ContextCompat.getDisplayOrDefault(context)
        @Suppress("DEPRECATION")
        return display.supportedModes.map { it.refreshRate.toInt() }.distinct().sorted()
    }
}
