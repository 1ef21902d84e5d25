package com.alletia.mobappi.objects.events

/**
 * One cell of a month grid; day 0 is a blank cell before the first of the month.
 */
data class DayEvent(val day: Int, val hasEvents: Boolean = false) {
    var isSelected: Boolean = false
}
