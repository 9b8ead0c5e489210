/*
 * Holds one tool result: an optional title, label–value pairs and a snippet, all empty by default.
 */
package com.renveren.solme.ui.chat

internal data class ToolResultItem(val title: String? = null, val fields: List<Pair<String, String>> = emptyList(), val snippet: String? = null)
