/*
 * Tool choice with a required type and an optional name, null by default.
 */
package com.renveren.solme.data.remote

data class AnthropicToolChoice(val type: String, val name: String? = null)
