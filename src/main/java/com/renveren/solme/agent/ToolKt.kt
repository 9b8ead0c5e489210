@file:JvmName("ToolKt")

package com.renveren.solme.agent

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * One Gson instance is reused for every parse.
 */
private val argumentsGson = Gson()

/** Parse LLM-provided JSON arguments into a Map. Returns emptyMap on invalid input. */
fun parseToolArguments(arguments: String): Map<String, Any> {
    // Blank input returns an empty map without parsing.
    if (arguments.isBlank()) return emptyMap()
    return try {
        // Gson returns null for the JSON literal null, hence the fallback. Numbers in the map
        // arrive as Double.
        argumentsGson.fromJson(arguments, object : TypeToken<Map<String, Any>>() {}.type) ?: emptyMap()
    } catch (e: Exception) {
        // Malformed JSON and non-object JSON both give an empty map, the same result as having no
        // arguments.
        emptyMap()
    }
}

/** Extract a String argument, returning null if absent or blank. */
fun Map<String, Any>.getString(key: String): String? =
    (this[key] as? String)?.takeIf { it.isNotBlank() }

/** Extract an Int argument, handling both Number and String values. Returns null if absent. */
fun Map<String, Any>.getInt(key: String): Int? {
    // Numbers are truncated, so 3.7 gives 3, while the string "3.7" gives null.
    return when (val v = this[key]) {
        is Number -> v.toInt()
        is String -> v.toIntOrNull()
        else -> null
    }
}
