/*
 * Date arithmetic, comparison and duration helpers built on Calendar.getInstance(), so every field
 * read or added follows the default time zone and locale. The add overloads change the receiver in
 * place, while cloneAdding works on a copy.
 */
package com.alletia.skotlinextensions

import java.util.Calendar
import java.util.Date

/**
 * Changes this Date itself and returns it, so any other holder of the same object sees the shift.
 */
fun Date.add(amount: Int, field: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(field, amount)
    this.time = calendar.timeInMillis
    return this
}

fun Date.add(amount: Long, field: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // The amount is narrowed to Int before being added.
    calendar.add(field, amount.toInt())
    this.time = calendar.timeInMillis
    return this
}

fun Date.cloneAdding(amount: Int, field: Int): Date {
    // The copy takes the shift, leaving the receiver unchanged.
    return Date(this.time).apply { add(amount, field) }
}

fun Date.cloneAdding(amount: Long, field: Int): Date {
    return Date(this.time).apply { add(amount, field) }
}

fun Date.copy() = Date(time)

/**
 * The duration is laid onto today's midnight and read back as a clock time. For example, 75000
 * gives "01:15" via "mm:ss", and 3725000 gives "01:02:05".
 */
fun Int.fromMillisecondstoMinutesSeconds(valueFor0: String = "00:00"): String {
    if (this == 0) return valueFor0
    val fmt = "HH:mm:ss"
    val calendar = Calendar.getInstance()
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    calendar.add(Calendar.MILLISECOND, this)
    return if (calendar[Calendar.HOUR_OF_DAY] > 0) {
        calendar.time.toString(fmt)
    } else calendar.time.toString(fmt.substring(3))
}

fun Long.fromMillisecondstoMinutesSeconds(valueFor0: String = "00:00") = this.toInt().fromMillisecondstoMinutesSeconds(valueFor0)

fun Date.toCalendar(): Calendar {
    return Calendar.getInstance().apply { time = this@toCalendar }
}

fun Date.sameDay(otherDate: Date?): Boolean {
    if (otherDate == null) return false
    val cal1 = this.toCalendar()
    val cal2 = otherDate.toCalendar()
    return (cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR] && cal1[Calendar.YEAR] == cal2[Calendar.YEAR])
}

fun Date.sameMonth(otherDate: Date?): Boolean {
    if (otherDate == null) return false
    val cal1 = this.toCalendar()
    val cal2 = otherDate.toCalendar()
    return (cal1[Calendar.MONTH] == cal2[Calendar.MONTH] && cal1[Calendar.YEAR] == cal2[Calendar.YEAR])
}

fun Date.sameYear(otherDate: Date?): Boolean {
    if (otherDate == null) return false
    val cal1 = this.toCalendar()
    val cal2 = otherDate.toCalendar()
    return (cal1[Calendar.YEAR] == cal2[Calendar.YEAR])
}

/**
 * Both ends count as inside. If firstDate is after secondDate, only an exact match with either end
 * returns true.
 */
fun Date?.between(firstDate: Date, secondDate: Date): Boolean {
    if (this == null) return false
    return ((this.after(firstDate) && this.before(secondDate))
            || firstDate.time == this.time || secondDate.time == this.time)
}

val Date.weekDay: Int
    get() {
        val weekDays = Calendar.getInstance()
        weekDays.time = this
        // The value follows Calendar numbering, where SUNDAY is 1 and SATURDAY is 7.
        return weekDays[Calendar.DAY_OF_WEEK]
    }

val Long.msToDays: Long
    get() {
        // Integer division drops partial days, so 90000000 gives 1.
        return this / (24 * 60 * 60 * 1000)
    }

val Int.daysToMs: Long
    get() {
        return this.toLong() * (24 * 60 * 60 * 1000)
    }
