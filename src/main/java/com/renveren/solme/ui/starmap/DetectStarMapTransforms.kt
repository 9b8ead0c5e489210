/*
 * Writes transform gestures straight into the renderer's rotation and zoom fields.
 */
package com.renveren.solme.ui.starmap

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

// Panning rotates the map, pinching zooms it within fixed bounds.
internal suspend fun PointerInputScope.detectStarMapTransforms(renderer: StarMapRenderer) {
    detectTransformGestures { _, pan, zoom, _ ->
        renderer.rotY += pan.x * 0.005f
        renderer.rotX += pan.y * 0.005f
        // Zoom compounds: 2 times a pinch factor of 3 gives 6, clamped to 4.
        renderer.zoom = (renderer.zoom * zoom).coerceIn(0.5f, 4f)
    }
}
