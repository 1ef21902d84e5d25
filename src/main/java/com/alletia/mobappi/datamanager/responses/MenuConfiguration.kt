/*
 * Holds a menu response on top of BaseResponse, with Gson mapping strType, strUrlImg and array,
 * and total read under its own name. Its parcel form holds one int. CREATOR returns a new instance
 * with default field values when that int is nonzero, and null when it is zero.
 */
package com.alletia.mobappi.datamanager.responses

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.alletia.mobappi.objects.smenu.MenuModule

class MenuConfiguration :  BaseResponse(), Parcelable {

    /**
     * Stays homescreen when the JSON has no strType.
     */
    @SerializedName("strType")
    var type: String = "homescreen"
    @SerializedName("strUrlImg")
    var urlImage: String? = null
    var total: Int = 0
    @SerializedName("array")
    var menuItems: List<MenuModule> = emptyList()

    override fun toString(): String {
        return "SMenuListResponse(type='$type', urlImage=$urlImage, total=$total, menuItems=$menuItems) ${super.toString()}"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<MenuConfiguration> {
            override fun createFromParcel(parcel: Parcel): MenuConfiguration? {
                return if (parcel.readInt() != 0) MenuConfiguration() else null
            }

            override fun newArray(size: Int): Array<MenuConfiguration?> {
                return arrayOfNulls(size)
            }
        }
    }
}
