/*
 * Navigation states for the skills screens, where level gives depth: list 0, folder 1, editor 2.
 */
package com.renveren.solme.ui.settings

sealed class SkillsView(val level: Int) {
    object List : SkillsView(0)
    data class Folder(val name: String) : SkillsView(1)
    data class Editor(val filePath: String, val displayName: String, val content: String) : SkillsView(2)
}
