/*
 * One entry from a model list; displayName is read from display_name and may be absent.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class ModelInfo(
    val id: String,
    @SerializedName("display_name") val displayName: String? = null,
)
