/*
 * Holds one request flag, which Gson writes as include_usage and which is true by default.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class StreamOptions(
    @SerializedName("include_usage") val includeUsage: Boolean = true
)
