package com.renveren.solme.agent.tools

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolRegistry
import com.renveren.solme.agent.ToolResult
import java.io.File
import kotlinx.coroutines.runBlocking

/** A ToolContext for [conversationId] on [workspaceDir] (a temp folder). */
internal fun toolContext(workspaceDir: File, conversationId: String = "conv-test"): ToolContext {
    val app = ApplicationProvider.getApplicationContext<Context>()
    return ToolContext(app, conversationId, workspaceDir.name, workspaceDir)
}

/** Runs the tool the registry holds under [name], as the agent round does. */
internal fun ToolContext.call(name: String, arguments: String): ToolResult = runBlocking {
    ToolRegistry.getTool(name)!!.execute(arguments, this@call)
}
