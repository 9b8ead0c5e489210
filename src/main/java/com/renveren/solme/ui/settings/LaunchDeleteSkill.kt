/*
 * Adapts skill deletion into a no-argument callback: each call launches a coroutine in the given
 * scope that deletes the folder and refreshes the list.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchDeleteSkill(
    private val scope: CoroutineScope,
    private val context: Context,
    private val skill: SkillDirInfo,
    private val loading: MutableState<Boolean>,
    private val skills: MutableState<List<SkillDirInfo>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { DeleteSkillAndRefresh(context, skill, scope, loading, skills)() }
    }
}
