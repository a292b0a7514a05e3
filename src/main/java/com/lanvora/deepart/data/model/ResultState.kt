/*
 * Tracks a result's stage, from not started through media upload and processing to success or
 * error. Each value parcels itself as its constant name.
 */
package com.lanvora.deepart.data.model

import android.os.Parcel
import android.os.Parcelable

enum class ResultState : Parcelable {

    NOT_STARTED,
    MEDIA_UPLOADING,
    STARTED,
    SUCCESS,
    ERROR;

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResultState> {
        override fun createFromParcel(parcel: Parcel): ResultState {
            // valueOf throws for any name that is not one of the five constants.
            return ResultState.valueOf(parcel.readString())
        }

        override fun newArray(size: Int): Array<ResultState?> {
            return arrayOfNulls(size)
        }
    }
}
