/*
 * On dispose, sets the status bar light appearance back to the value captured at construction,
 * undoing the effect's change.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class RestoreLightStatusBars(
    private val controller: WindowInsetsControllerCompat,
    private val original: Boolean
) : DisposableEffectResult {
    override fun dispose() { controller.isAppearanceLightStatusBars = original }
}
