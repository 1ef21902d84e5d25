/*
 * Holds one event's identifiers and display strings, and orders events by date.
 */
package com.alletia.mobappi.objects.events

data class SEvent(
    val catid: Int,

    val id: Int,

    var strDate: String,

    val strPlace: String,

    val strSubtitle: String,

    val strTitle: String,

    var strCategory: String = ""
) : Comparable<SEvent> {

    /**
     * Compares strDate as plain text, so events sort by date only when the date format sorts as
     * text.
     */
    override fun compareTo(other: SEvent): Int {
        return when {
            strDate > other.strDate -> 1
            strDate == other.strDate -> 0
            else -> -1
        }
    }
}
