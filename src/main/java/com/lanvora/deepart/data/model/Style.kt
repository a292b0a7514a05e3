/*
 * Holds one style as Gson maps it from JSON keys; only id and name are declared non-null.
 */
package com.lanvora.deepart.data.model

import com.google.gson.annotations.SerializedName

data class Style(
        @SerializedName("id") val id: String,
        @SerializedName("name") val name: String,
        @SerializedName("icon") val icon: String?,
        @SerializedName("mediaType") val mediaType: String?,
        @SerializedName("paid") val paid: Boolean?
)
