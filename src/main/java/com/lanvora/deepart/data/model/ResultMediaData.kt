/*
 * Carries one style result between Android components as a Parcelable: the chosen style, its
 * progress state, and whichever stylized output exists, whether an image URL, an in-memory bitmap,
 * or a video path and name. writeToParcel and createFromParcel must handle the fields in the same
 * order: style, state name, URL, bitmap flag and bitmap, video path, video name.
 */
package com.lanvora.deepart.data.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.lanvora.deepart.domain.model.Style

data class ResultMediaData(
        val style: Style?,
        var state: ResultState,
        var stylizedImageUrl: String? = null,
        var stylizedImageBitmap: Bitmap? = null,
        var stylizedVideoPath: String? = null,
        var stylizedVideoName: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(style, flags)
        // The state is stored by constant name, so ResultState.valueOf on read throws if the name
        // no longer matches a constant.
        parcel.writeString(state.name)
        parcel.writeString(stylizedImageUrl)
        // An int flag comes before the nullable bitmap: 1 followed by the bitmap's data, or 0
        // alone; the reader parses a bitmap only when the flag is non-zero.
        stylizedImageBitmap?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(stylizedVideoPath)
        parcel.writeString(stylizedVideoName)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResultMediaData> {
        override fun createFromParcel(parcel: Parcel): ResultMediaData {
            return ResultMediaData(
                    parcel.readParcelable(ResultMediaData::class.java.classLoader),
                    ResultState.valueOf(parcel.readString()),
                    parcel.readString(),
                    if (parcel.readInt() != 0) Bitmap.CREATOR.createFromParcel(parcel) else null,
                    parcel.readString(),
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ResultMediaData?> {
            return arrayOfNulls(size)
        }
    }
}
