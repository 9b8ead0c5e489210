/*
 * Tool definition whose free-form inputSchema map is serialized under the input_schema key.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class AnthropicToolDef(
    val name: String,
    val description: String,
    @SerializedName("input_schema") val inputSchema: Map<String, Any>
)
