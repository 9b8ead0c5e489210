/*
 * Bundles the app context, conversation id, and workspace folder name and directory.
 */
package com.renveren.solme.agent

import android.content.Context
import java.io.File

data class ToolContext(
    val appContext: Context,
    val conversationId: String,
    val workspaceFolder: String,
    val workspaceDir: File,
)
