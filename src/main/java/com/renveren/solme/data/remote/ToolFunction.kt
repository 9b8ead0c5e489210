/*
 * Describes a callable function by name, description and a parameters map with untyped values.
 */
package com.renveren.solme.data.remote

data class ToolFunction(
    val name: String,
    val description: String,
    val parameters: Map<String, Any>,
)
