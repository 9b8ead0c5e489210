/*
 * Handles taps on the star map: each tap adds a ripple, then a renderer hit test decides whether
 * to select a star and hide the core, or show the core and clear the selection.
 */
package com.renveren.solme.ui.starmap

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectStarMapTaps(
    renderer: StarMapRenderer,
    data: State<StarMapData>,
    selectedIndex: MutableState<Int>,
    showCore: MutableState<Boolean>
) {
    detectTapGestures { offset ->
        renderer.addRipple(offset.x, offset.y)
        val screenData = data.value
        val w = size.width.toFloat()
        val h = size.height.toFloat()
        val hit = renderer.hitTest(offset.x, offset.y, screenData, w, h)
        // Negative results other than -2 change neither state.
        if (hit >= 0) {
            selectedIndex.value = hit
            showCore.value = false
        } else if (hit == -2) {
            // The core was tapped rather than a star.
            showCore.value = true
            selectedIndex.value = -1
        }
    }
}
