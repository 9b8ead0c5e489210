/*
 * Reads the whole file as UTF-8 text; any failure yields an empty string, so a failed read looks
 * the same as an empty file.
 */
package com.renveren.solme.ui.settings

import java.io.File

internal suspend fun readEditorContent(file: File): String =
    runCatching { file.readText(Charsets.UTF_8) }.getOrDefault("")
