/*
 * Describes an API error; only param has a default, and every field may be null.
 */
package com.renveren.solme.data.remote

data class ErrorDetail(
    val message: String?,
    val type: String?,
    val code: String?,
    val param: String? = null,
)
