/*
 * Holds the game configuration read from JSON: welcome and thanks texts plus a list of clues, each
 * with a position, an order and several texts. Clue can be sent through Android parcels and sorts
 * by its order field.
 */
package com.alletia.stoppodroid.game

import android.os.Parcel
import android.os.Parcelable

data class GameConfig(
        val strWelcomeMsg: String,
        val strThanksMsg: String,
        val clues: List<Clue>
) {
    class Clue(
            val lat: Double,
            val lon: Double,
            val order: Int,
            val strDesc: String,
            val strQR: String,
            val strTitleItem: String,
            val strDescItem: String
    ) : Parcelable, Comparable<Clue> {

        /**
         * Writes the fields in the exact order that createFromParcel reads them; changing one side
         * alone shifts every later value.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeDouble(lat)
            parcel.writeDouble(lon)
            parcel.writeInt(order)
            parcel.writeString(strDesc)
            parcel.writeString(strQR)
            parcel.writeString(strTitleItem)
            parcel.writeString(strDescItem)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun compareTo(other: Clue): Int {
            // Sorts ascending by order: 2 against 5 gives -3, so the clue with order 2 comes
            // first.
            return this.order - other.order
        }

        /**
         * Named CREATOR so Android finds it when rebuilding a Clue from a parcel.
         */
        companion object CREATOR : Parcelable.Creator<Clue> {
            override fun createFromParcel(parcel: Parcel): Clue {
                return Clue(
                        parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readInt(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Clue?> {
                return arrayOfNulls(size)
            }
        }
    }
}
