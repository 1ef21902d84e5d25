/*
 * Describes a notification row that Gson fills from the JSON keys named below and that Room stores
 * with id as its primary key. Being Parcelable lets it pass between Android components.
 * writeToParcel and createFromParcel must keep the same field order: seven strings, then an int
 * flag.
 */
package com.alletia.mobappi.datamanager.room.airlaunch

import android.os.Parcel
import android.os.Parcelable

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

@Entity
class AirlaunchNotification (

    @PrimaryKey @SerializedName("nid") val id: String,

    @SerializedName("strDesc") val descripcio: String,

    @SerializedName("strTitle") val title: String,

    @SerializedName("strDate") val date: String,

    @SerializedName("strCode") val code: String,

    @SerializedName("strValue") val value: String,

    @SerializedName("strUrlImg") val urlImg: String,

    var isNew: Boolean

) : Parcelable {


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(descripcio)
        parcel.writeString(title)
        parcel.writeString(date)
        parcel.writeString(code)
        parcel.writeString(value)
        parcel.writeString(urlImg)
        // The Boolean travels as an int, 1 for true and 0 for false; reading treats any nonzero
        // value as true.
        parcel.writeInt(if (isNew) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AirlaunchNotification> {
        override fun createFromParcel(parcel: Parcel): AirlaunchNotification {
            // This reads fields in exactly the order writeToParcel wrote them; each !! throws if a
            // string comes back null.
            return AirlaunchNotification(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0)
        }

        /**
         * This is used when unpacking arrays of this type; every slot starts as null.
         */
        override fun newArray(size: Int): Array<AirlaunchNotification?> {
            return arrayOfNulls(size)
        }
    }


}
