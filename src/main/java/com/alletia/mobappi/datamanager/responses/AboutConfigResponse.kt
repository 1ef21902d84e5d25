/*
 * Carries about and contact availability flags and titles as a response that can travel through an
 * Android Parcel. writeToParcel and createFromParcel must handle the same five fields in the same
 * order, or values shift into the wrong properties.
 */
package com.alletia.mobappi.datamanager.responses

import android.os.Parcel
import android.os.Parcelable

data class AboutConfigResponse(
    val isAboutAvailable: Boolean,
    val isAboutFirst: Boolean,
    val isContactAvailable: Boolean,
    val strAboutTitle: String,
    val strContactTitle: String
) : BaseResponse(), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are written as 1 or 0, and any nonzero int reads back as true.
        parcel.writeInt(if (isAboutAvailable) 1 else 0)
        parcel.writeInt(if (isAboutFirst) 1 else 0)
        parcel.writeInt(if (isContactAvailable) 1 else 0)
        parcel.writeString(strAboutTitle)
        parcel.writeString(strContactTitle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AboutConfigResponse> {
        override fun createFromParcel(parcel: Parcel): AboutConfigResponse {
            // Reads fields in write order; a null title becomes an empty string.
            return AboutConfigResponse(
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString() ?: "",
                    parcel.readString() ?: ""
            )
        }

        override fun newArray(size: Int): Array<AboutConfigResponse?> {
            return arrayOfNulls(size)
        }
    }
}
