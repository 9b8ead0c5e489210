/*
 * Sorts changelog entries newest first by versionCode.
 */
package com.renveren.solme.ui.settings

import com.renveren.solme.data.update.VersionChecker

/** 按版本号降序（新→旧） */
internal class ChangelogVersionDescending : Comparator<VersionChecker.Changelog> {
    /**
     * With codes 5 and 3, b.compareTo(a) is negative, so 5 sorts first.
     */
    override fun compare(a: VersionChecker.Changelog, b: VersionChecker.Changelog): Int =
        b.versionCode.compareTo(a.versionCode)
}
