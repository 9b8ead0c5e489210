/*
 * Keeps two Compose states in step with HomePrefs: each Long the collected flow emits triggers a
 * fresh read of the backdrop path and blur flag, and the value itself is unused.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.ui.home.HomePrefs
import kotlinx.coroutines.flow.FlowCollector

internal class BackdropCollector(
    private val context: Context,
    private val homeBackdropPath: MutableState<String?>,
    private val homeBackdropFeather: MutableState<Boolean>
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        homeBackdropPath.value = HomePrefs.getBackdropPath(context)
        homeBackdropFeather.value = HomePrefs.isBlurEnabled(context)
    }
}
