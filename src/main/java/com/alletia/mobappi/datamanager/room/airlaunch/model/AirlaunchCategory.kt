/*
 * Describes a category row that Gson reads from JSON and Room stores keyed by id, with an
 * isSelected flag changed through CategoriesDao. Being Parcelable lets it pass between Android
 * components.
 */
package com.alletia.mobappi.datamanager.room.airlaunch.model

import android.os.Parcel
import android.os.Parcelable

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

@Entity
data class AirlaunchCategory (

    @PrimaryKey
    @SerializedName("id" ) val id: String,

    @SerializedName("strTitle") val title: String,

    var isSelected: Boolean

) : Parcelable {


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        // The order is id, title, then the flag as 1 or 0; createFromParcel reads them back in
        // this same order.
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AirlaunchCategory> {
        override fun createFromParcel(parcel: Parcel): AirlaunchCategory {
            // Each !! throws if a string read back is null.
            return AirlaunchCategory(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<AirlaunchCategory?> {
            return arrayOfNulls(size)
        }
    }


}
