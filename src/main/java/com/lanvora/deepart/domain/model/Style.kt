/*
 * A Parcelable style with its media type and a mutable paid flag.
 */
package com.lanvora.deepart.domain.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Style(
    val id: String,
    val name: String,
    val icon: String,
    val mediaType: MediaType,
    var paid: Boolean = false
) : Parcelable
