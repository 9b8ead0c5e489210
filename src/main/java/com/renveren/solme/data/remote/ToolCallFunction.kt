/*
 * Pairs a tool function name with its arguments, which are kept as one unparsed string.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class ToolCallFunction(
    val name: String,
    @SerializedName("arguments") val arguments: String
)
