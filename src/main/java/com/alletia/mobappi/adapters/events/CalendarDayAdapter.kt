/*
 * Renders one month as a grid of day cells, each showing the day number, a selection marker and an
 * event indicator; cells with day 0 are blank fillers before the 1st. Assigning items diffs the
 * new list against the current one, then copies it in and dispatches the changes. currentSelected
 * holds the index of the highlighted cell and is shared by the tap handler and selectToday. A tap
 * on a real day moves the highlight there and passes the DayEvent to onClick.
 */
package com.alletia.mobappi.adapters.events

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.CalendarDayItemBinding
import com.alletia.mobappi.objects.MobappiApplication
import com.alletia.mobappi.objects.events.DayEvent
import com.alletia.skotlinextensions.invisible
import com.alletia.skotlinextensions.visible
import com.alletia.skotlinextensions.visibleIf
import java.util.Calendar

class CalendarDayAdapter(
    private val onClick: (dayClick: DayEvent) -> Unit
) : androidx.recyclerview.widget.RecyclerView.Adapter<CalendarDayAdapter.ViewHolder>() {

    private val mItems: MutableList<DayEvent> = mutableListOf()
    var items: List<DayEvent>
        get() = mItems
        set(items) {
            // The diff must run before mItems is cleared, because the callback holds mItems itself
            // as its old list; clearing first would diff an empty list.
            val result = DiffUtil.calculateDiff(DayEventDiffCallback(mItems, items))

            mItems.clear()
            mItems.addAll(items)

            result.dispatchUpdatesTo(this)
        }

    /**
     * Starts at 0 and is only updated by a tap or by selectToday; the tap handler deselects
     * whatever index it holds.
     */
    var currentSelected: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val b = DataBindingUtil.inflate<CalendarDayItemBinding>(
            LayoutInflater.from(parent.context),
            R.layout.calendar_day_item, parent, false
        )
        return ViewHolder(b)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun getItem(position: Int): DayEvent {
        return items[position]
    }

    inner class ViewHolder(val b: CalendarDayItemBinding) : androidx.recyclerview.widget.RecyclerView.ViewHolder(b.root) {

        fun bind(item: DayEvent) {
            // A day of 0 is a filler cell and shows a single space instead of a number.
            b.day.text = if (item.day != 0) {
                item.day.toString()
            } else {
                b.indicator.invisible()
                " "
            }
            // Selected cells show the selection view with white text and the rest use
            // colorPrimaryDark; the API 23 check uses Context.getColor where it exists and
            // Resources.getColor below it.
            if (item.isSelected) {
                b.selection.visible()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    b.day.setTextColor(MobappiApplication.app.getColor(R.color.white))
                } else {
                    b.day.setTextColor(MobappiApplication.app.resources.getColor(R.color.white))
                }
            } else {
                b.selection.invisible()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    b.day.setTextColor(MobappiApplication.app.getColor(R.color.colorPrimaryDark))
                } else {
                    b.day.setTextColor(MobappiApplication.app.resources.getColor(R.color.colorPrimaryDark))
                }
            }
            // View.INVISIBLE is passed as the hidden state when hasEvents is false.
            b.indicator.visibleIf(item.hasEvents, View.INVISIBLE)
            b.root.setOnClickListener {
                // Filler cells ignore taps. The old index is cleared and redrawn before the new
                // one is set. For example, with currentSelected 3 and a tap at position 10, item 3
                // is deselected and redrawn, then item 10 is selected, stored and redrawn.
                if (item.day != 0) {
                    items[currentSelected].isSelected = false
                    notifyItemChanged(currentSelected)
                    item.isSelected = true
                    // adapterPosition is read at tap time, so it reflects where the holder is now,
                    // not where it was first bound.
                    currentSelected = adapterPosition
                    notifyItemChanged(currentSelected)
                    onClick(item)
                }
            }
        }
    }

    inner class DayEventDiffCallback(
        private val oldList: List<DayEvent>,
        private val newList: List<DayEvent>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }

        /**
         * Only day and hasEvents are compared, so a change in isSelected alone does not count as a
         * content change.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].day == newList[newItemPosition].day && oldList[oldItemPosition].hasEvents == newList[newItemPosition].hasEvents
        }
    }

    /**
     * Marks every cell whose day equals today's day of month and keeps the last such index. Filler
     * cells never match because a day of month is at least 1. All cells are then redrawn.
     */
    fun selectToday() {
        items.forEachIndexed { index, element ->
            if (element.day == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                element.isSelected = true
                currentSelected = index
            }
        }
        notifyDataSetChanged()
    }
}
