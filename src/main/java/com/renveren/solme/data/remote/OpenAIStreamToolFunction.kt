/*
 * Function name and arguments text of a streamed tool call, both optional.
 */
package com.renveren.solme.data.remote

data class OpenAIStreamToolFunction(
    val name: String? = null,
    val arguments: String? = null
)
