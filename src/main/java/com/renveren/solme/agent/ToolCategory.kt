/*
 * Sorts tool names into a fixed set of categories and maps each category to a string resource for
 * its display name.
 */
package com.renveren.solme.agent

import androidx.annotation.StringRes
import com.renveren.solme.R

enum class ToolCategory {
    WEB, SCHEDULER, MEMORY, USAGE, STICKER;

    /**
     * The when has no else branch, so adding a category fails to compile until it gets a resource
     * here.
     */
    @StringRes
    fun displayNameRes(): Int = when (this) {
        WEB -> R.string.tool_category_web
        SCHEDULER -> R.string.tool_category_scheduler
        MEMORY -> R.string.tool_category_memory
        USAGE -> R.string.tool_category_usage
        STICKER -> R.string.tool_category_sticker
    }

    /**
     * Matching is exact and case-sensitive, so "Web_Search" lands in MEMORY, while "web_search"
     * maps to WEB.
     */
    companion object {
        // Unknown tool names fall back to MEMORY
        fun fromToolName(name: String): ToolCategory = when (name) {
            "web_search", "web_fetch" -> WEB
            "scheduler_create", "scheduler_list", "scheduler_cancel" -> SCHEDULER
            "memory_get", "memory_search" -> MEMORY
            "get_app_usage" -> USAGE
            "send_sticker" -> STICKER
            else -> MEMORY
        }
    }
}
