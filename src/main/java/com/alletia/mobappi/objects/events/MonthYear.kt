package com.alletia.mobappi.objects.events

/**
 * One page of the calendar: month is 0-based as in Calendar.MONTH.
 */
data class MonthYear(val month: Int, val year: Int, val events: List<SEvent>)
