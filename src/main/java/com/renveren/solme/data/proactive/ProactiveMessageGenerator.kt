package com.renveren.solme.data.proactive

/**
 * Replace [placeholder] with [value] on every line of this string, removing any line
 * that contained the placeholder and is blank after the replacement.
 */
internal fun String.replaceOrRemoveLine(placeholder: String, value: String): String =
    lineSequence()
        .map { line ->
            if (line.contains(placeholder)) {
                // Only lines that held the placeholder can be dropped. For example, "A\n{x}\nB"
                // with "" gives "A\nB", while lines that were already blank stay.
                val replaced = line.replace(placeholder, value)
                replaced to replaced.isBlank()
            } else {
                line to false
            }
        }
        .filter { (_, remove) -> !remove }
        .map { (line, _) -> line }
        .joinToString("\n")
