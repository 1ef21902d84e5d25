/*
 * Event detail as returned by the server, a BaseResponse that can also travel in an Intent or
 * Bundle. It is parcelled as a single JSON string written with Gson and rebuilt from that string.
 * Every field, including the nested Place, goes through Gson in both directions, so a field Gson
 * cannot serialise cannot be parcelled either.
 */
package com.alletia.mobappi.objects.events

import android.os.Parcel
import android.os.Parcelable
import com.alletia.mobappi.datamanager.responses.BaseResponse
import com.google.gson.Gson

class EventDetail(
    val strTitle: String,
    val strSubtitle: String,
    val strHtmlDesc: String,
    val strUrlPublic: String,
    val strUrlShare: String,
    val arrayDate: List<ArrayDate>,
    val arrayImg: List<String>?,
    val place: Place?
) : BaseResponse(), Parcelable {

    class Place(
        val strTitlePlace: String,
        val strAddress: String,
        val strCP: String,
        val strCity: String,
        val lat: Double,
        val lon: Double
    )

    // The whole event travels as its JSON text.
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(Gson().toJson(this))

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<EventDetail> {
        /**
         * Reads back the one string that writeToParcel wrote.
         */
        override fun createFromParcel(parcel: Parcel): EventDetail =
            Gson().fromJson(parcel.readString(), EventDetail::class.java)

        override fun newArray(size: Int): Array<EventDetail?> = arrayOfNulls(size)
    }
}
