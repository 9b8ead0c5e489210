/*
 * Model list reply; the JSON "object" key maps to objectType, and data may be null.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class ModelListResponse(
    @SerializedName("object") val objectType: String? = null,
    val data: List<ModelInfo>? = null,
)
