/*
 * Holds a message id and token usage; either may be null.
 */
package com.renveren.solme.data.remote

data class AnthropicStreamMessage(val id: String?, val usage: AnthropicUsage?)
