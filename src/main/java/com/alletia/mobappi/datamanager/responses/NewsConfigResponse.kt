/*
 * Carries three news display flags on top of BaseResponse and lets them cross a Parcel.
 * writeToParcel writes them and CREATOR rebuilds them.
 */
package com.alletia.mobappi.datamanager.responses

import android.os.Parcel
import android.os.Parcelable

open class NewsConfigResponse(val hasCategories: Boolean,
                              val isTabbarCategories: Boolean, val isCollection: Boolean) : BaseResponse(), Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (hasCategories) 1 else 0)
        dest.writeInt(if (isTabbarCategories) 1 else 0)
        dest.writeInt(if (isCollection) 1 else 0)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<NewsConfigResponse> {
            override fun createFromParcel(parcel: Parcel): NewsConfigResponse {
                // Kotlin evaluates arguments left to right, so the reads follow the write order:
                // hasCategories, isTabbarCategories, then isCollection. Any nonzero int counts as
                // true.
                return NewsConfigResponse(parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<NewsConfigResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
