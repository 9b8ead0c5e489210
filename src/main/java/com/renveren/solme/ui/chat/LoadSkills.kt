/*
 * Replaces a Compose state's value with the installed skills list, so anything reading that state
 * recomposes.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.agent.skills.SkillInfo
import com.renveren.solme.agent.skills.SkillsManager

suspend fun loadInstalledSkills(context: Context, skills: MutableState<List<SkillInfo>>) {
    skills.value = SkillsManager.listInstalledSkills(context)
}
