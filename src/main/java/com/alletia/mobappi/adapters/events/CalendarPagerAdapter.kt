/*
 * Pages through months, building a day grid for each MonthYear when it is bound. Binding pads the
 * month with filler DayEvents so the 1st falls in its weekday column, adds one DayEvent per day
 * flagged when an event falls on it, and gives the list to a new CalendarDayAdapter. Day taps go
 * to onClick with the day number and the page's month, then the neighbouring pages are rebound.
 * The adapter-wide firstTime flag lets today be preselected only once.
 */
package com.alletia.mobappi.adapters.events

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.CalendarMonthItemBinding
import com.alletia.mobappi.objects.events.DayEvent
import com.alletia.mobappi.objects.events.MonthYear
import com.alletia.skotlinextensions.toDate
import java.util.Calendar

class CalendarPagerAdapter(
    private val onClick: (dayNumber: Int, monthYear: MonthYear) -> Unit
) : androidx.recyclerview.widget.RecyclerView.Adapter<CalendarPagerAdapter.ViewHolder>() {

    private val mItems: MutableList<MonthYear> = mutableListOf()
    var items: List<MonthYear>
        get() = mItems
        set(items) {
            // The diff runs before the clear because the callback reads mItems as the old list.
            val result = DiffUtil.calculateDiff(MonthYearDiffCallback(mItems, items))

            mItems.clear()
            mItems.addAll(items)

            result.dispatchUpdatesTo(this)
        }
    /**
     * Shared by all pages and cleared once today has been selected, so later binds of the current
     * month leave the selection alone.
     */
    private var firstTime = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val b = DataBindingUtil.inflate<CalendarMonthItemBinding>(
            LayoutInflater.from(parent.context),
            R.layout.calendar_month_item, parent, false
        )
        return ViewHolder(b)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Every page uses the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun getItem(position: Int): MonthYear {
        return items[position]
    }

    inner class ViewHolder(val b: CalendarMonthItemBinding) : androidx.recyclerview.widget.RecyclerView.ViewHolder(b.root) {
        lateinit var mAdapter: CalendarDayAdapter

        fun bind(item: MonthYear) {
            val mCalendar = Calendar.getInstance()
            // item.month is passed straight into Calendar.MONTH, so it follows Calendar's
            // numbering. The fields are resolved only on the next get, so setting the day to 1
            // last still yields the 1st of that month.
            mCalendar.set(Calendar.MONTH, item.month)
            mCalendar.set(Calendar.YEAR, item.year)
            mCalendar.set(Calendar.DAY_OF_MONTH, 1)

            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this is 0 for Sunday through 6
            // for Saturday.
            val firstWeekday = mCalendar.get(Calendar.DAY_OF_WEEK) - 1
            val daysInMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)

            val days: MutableList<DayEvent> = mutableListOf()

            // Weeks start on Monday. A month starting on Wednesday gives firstWeekday 3 and the
            // loop 1..2, so two fillers are added. A month starting on Sunday maps to 7, giving
            // six fillers.
            for (zeroDays in 1..(if (firstWeekday == 0) 7 else firstWeekday) - 1) {
                days.add(DayEvent(0))
            }
            for (day in 1..daysInMonth) {
                // Each event date is parsed into mCalendar and matched by day of month alone; the
                // first match is enough to flag the day.
                val event = item.events.firstOrNull { sEvent ->
                    mCalendar.time = sEvent.strDate.toDate("yyyyMMddHHmmssZ", "yyyyMMddHHmmss")
                    day == mCalendar.get(Calendar.DAY_OF_MONTH)
                }
                days.add(DayEvent(day, event != null))
            }


            // A fresh day adapter is created on every bind. After a tap, the pages at
            // layoutPosition ±1 are rebound so they rebuild their day lists.
            mAdapter = CalendarDayAdapter { dayClick: DayEvent ->
                onClick(dayClick.day, item)
                notifyItemChanged(layoutPosition + 1)
                notifyItemChanged(layoutPosition - 1)
            }

            val today = Calendar.getInstance()

            // Items are set before the adapter is attached, so the diff starts from an empty list.
            mAdapter.items = days
            b.calendarView.adapter = mAdapter

            if (firstTime) {
                if (mCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                    mCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                ) {
                    mAdapter.selectToday()
                    firstTime = false
                }
            }
        }
    }

    inner class MonthYearDiffCallback(
        private val oldList: List<MonthYear>,
        private val newList: List<MonthYear>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        /**
         * Pages are the same month when year and month match. Their contents differ only if the
         * event count changes as well.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].year == newList[newItemPosition].year &&
                    oldList[oldItemPosition].month == newList[newItemPosition].month
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

            return oldList[oldItemPosition].year == newList[newItemPosition].year &&
                    oldList[oldItemPosition].month == newList[newItemPosition].month &&
                    newList[newItemPosition].events.size == oldList[oldItemPosition].events.size
        }
    }
}
