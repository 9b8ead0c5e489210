/*
 * Applies thenBy first and falls back to case-insensitive name order only when thenBy reports a
 * tie.
 */
package com.renveren.solme.ui.settings

import java.io.File
import java.util.Comparator

private class ThenByNameComparator(
    private val thenBy: Comparator<File>
) : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        val index = thenBy.compare(o1, o2)
        if (index != 0) return index
        // On a tie, "b.txt" against "A.md" compares "b.txt" with "a.md", so A.md goes first.
        return compareValues(o1.name.lowercase(), o2.name.lowercase())
    }
}
