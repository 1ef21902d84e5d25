/*
 * Models one menu entry whose fields Gson fills from the JSON keys named in the annotations, and
 * lets it be passed between Android components as a Parcelable. Equality and hashing cover all six
 * fields. writeToParcel and CREATOR.createFromParcel must stay in step: first a marker int, then
 * id and five strings in a fixed order.
 */
package com.alletia.mobappi.objects.smenu

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class MenuModule() : Parcelable {

    /**
     * -1 means no id was set.
     */
    var id: Int = -1

    @SerializedName("strTitle")
    var title: String = ""

    @SerializedName("strUrlWS")
    var urlWS: String = ""

    @SerializedName("strUrlWSApp")
    var urlWSApp: String = ""

    @SerializedName("strModule")
    var module: String = ""

    /**
     * The only nullable field; it is written to and read from the parcel as a string that may be
     * null.
     */
    @SerializedName("strUrlImg")
    var urlImage: String? = null

    override fun toString(): String {
        return "MenuItem(id=$id, title='$title', urlWS='$urlWS', urlWSApp='$urlWSApp', module='$module', urlImage=$urlImage)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MenuModule

        if (id != other.id) return false
        if (title != other.title) return false
        if (urlWS != other.urlWS) return false
        if (urlWSApp != other.urlWSApp) return false
        if (module != other.module) return false
        if (urlImage != other.urlImage) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + urlWS.hashCode()
        result = 31 * result + urlWSApp.hashCode()
        result = 31 * result + module.hashCode()
        // A null image adds 0, which fits equals treating two null images as equal.
        result = 31 * result + (urlImage?.hashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A presence marker, then the fields in the order createFromParcel reads them
        parcel.writeInt(1)
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(urlWS)
        parcel.writeString(urlWSApp)
        parcel.writeString(module)
        parcel.writeString(urlImage)
    }

    companion object CREATOR : Parcelable.Creator<MenuModule> {
        /**
         * Reads the fields back in the order writeToParcel wrote them.
         */
        override fun createFromParcel(parcel: Parcel): MenuModule? {
            // A zero marker gives null instead of an entry, and a null string for a non-nullable
            // field becomes an empty string.
            return if (parcel.readInt() != 0) MenuModule().apply {
                id = parcel.readInt()
                title = parcel.readString() ?: ""
                urlWS = parcel.readString() ?: ""
                urlWSApp = parcel.readString() ?: ""
                module = parcel.readString() ?: ""
                urlImage = parcel.readString()
            } else null
        }

        /**
         * Filled with nulls, which fits the nullable result of createFromParcel.
         */
        override fun newArray(size: Int): Array<MenuModule?> {
            return arrayOfNulls(size)
        }
    }
}
