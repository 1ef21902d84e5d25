/*
 * Holds three nullable date strings and makes them Parcelable, writing and reading them in the
 * same order: end, start, date.
 */
package com.alletia.mobappi.objects.events

import android.os.Parcel
import android.os.Parcelable

data class ArrayDate(var strDateEnd: String?, var strDateStart: String?, val strDate: String?) :
    Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(strDateEnd)
        parcel.writeString(strDateStart)
        parcel.writeString(strDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ArrayDate> {
        /**
         * The reads must match writeToParcel's order, or the values would land in the wrong
         * fields.
         */
        override fun createFromParcel(parcel: Parcel): ArrayDate {
            return ArrayDate(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<ArrayDate?> {
            return arrayOfNulls(size)
        }
    }
}
