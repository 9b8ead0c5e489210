package com.renveren.solme.data.remote

/**
 * One streamed OpenAI tool call being put together from its fragments: id and name arrive once,
 * args grows with each fragment.
 */
internal class ToolCallAcc(var id: String?, var name: String?, var args: String)
