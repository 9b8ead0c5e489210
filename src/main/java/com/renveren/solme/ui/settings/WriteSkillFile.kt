/*
 * Overwrites a file with the given text, encoded as UTF-8, in one call.
 */
package com.renveren.solme.ui.settings

import java.io.File

internal class WriteSkillFile(private val editingFile: File, private val newContent: String) {
    operator fun invoke() { editingFile.writeText(newContent, Charsets.UTF_8) }
}
