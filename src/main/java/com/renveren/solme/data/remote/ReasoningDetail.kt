/*
 * One entry of a delta's reasoning_details list: an optional type and optional text.
 */
package com.renveren.solme.data.remote

data class ReasoningDetail(
    val type: String? = null,
    val text: String? = null
)
