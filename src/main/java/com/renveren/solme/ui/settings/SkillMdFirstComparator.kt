/*
 * Orders files so that any named SKILL.md, in any letter case, comes before all other files.
 */
package com.renveren.solme.ui.settings

import java.io.File
import java.util.Comparator

private class SkillMdFirstComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        val skillMd1 = o1.name.equals("SKILL.md", ignoreCase = true)
        val skillMd2 = o2.name.equals("SKILL.md", ignoreCase = true)
        // Arguments are swapped because false sorts before true: SKILL.md against notes.txt gives
        // compareValues(false, true) < 0, so SKILL.md goes first; two files with the same flag
        // give 0.
        return compareValues(skillMd2, skillMd1)
    }
}
