/*
 * Shows SEvent records as cards with title, subtitle, formatted day and hour, place and an
 * optional category. The owner replaces the whole list through items. The setter diffs the new
 * list against the current rows and dispatches only the changes. Each bound row reports taps back
 * through EventListener.
 */
package com.alletia.mobappi.adapters.events

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.EventItemBinding
import com.alletia.mobappi.objects.events.SEvent
import com.alletia.skotlinextensions.capitalizeFirst
import com.alletia.skotlinextensions.changeDateFormat
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.visible

class EventAdapter(val showMonth: Boolean = false, val isEvent: Boolean = true, private val listener: EventListener) :
    RecyclerView.Adapter<EventAdapter.ViewHolder>() {

    /**
     * Backing store for items; only the setter writes it, so the list returned by the getter
     * changes in place on each update.
     */
    private val mItems = mutableListOf<SEvent>()
    var items: List<SEvent>
        get() = mItems
        set(value) {
            // The diff must run before mItems is cleared, because the callback reads mItems as the
            // old list; reversing these steps would diff against an empty list.
            val diffResult = DiffUtil.calculateDiff(SEventDiffCallback(mItems, value))
            mItems.clear()
            mItems.addAll(value)
            diffResult.dispatchUpdatesTo(this)
        }

    inner class SEventDiffCallback(private val oldList: List<SEvent>, private val newList: List<SEvent>) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = (oldList[oldItemPosition].id == newList[newItemPosition].id)
        /**
         * Rows with the same id but a different title, date, place, subtitle or catid are rebound;
         * a change only in strCategory is not detected here.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            (oldList[oldItemPosition].strTitle == newList[newItemPosition].strTitle &&
                    oldList[oldItemPosition].strDate == newList[newItemPosition].strDate &&
                    oldList[oldItemPosition].strPlace == newList[newItemPosition].strPlace &&
                    oldList[oldItemPosition].strSubtitle == newList[newItemPosition].strSubtitle &&
                    oldList[oldItemPosition].catid == newList[newItemPosition].catid)
    }

    /**
     * openSession receives the raw strDate string, not the formatted day text.
     */
    interface EventListener {
        fun openSession(date: String)
        fun openEvent(item: SEvent)
        fun addToCalendar(item: SEvent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemBinding: EventItemBinding =
            DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.event_item, parent, false)
        return ViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemCount() = items.size

    private fun getItem(position: Int): SEvent {
        return items[position]
    }

    /**
     * Inner so that bind can read showMonth, isEvent and listener from the adapter.
     */
    inner class ViewHolder(val b: EventItemBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: SEvent) {
            b.title.text = item.strTitle
            b.subtitle.text = item.strSubtitle
            // EEEE is the full weekday name, dd the day of month and LLLL the standalone month
            // name, so showMonth appends the month after the day.
            if (showMonth) {
                b.dayTv.text = item.strDate.changeDateFormat(
                    inFormat = "yyyyMMddHHmmssZ",
                    outFormat = "EEEE dd LLLL"
                ).capitalizeFirst()
            } else {
                b.dayTv.text = item.strDate.changeDateFormat(inFormat = "yyyyMMddHHmmssZ", outFormat = "EEEE dd").capitalizeFirst()
            }
            b.hourTv.text = item.strDate.changeDateFormat(inFormat = "yyyyMMddHHmmssZ", outFormat = "HH:mm")
            b.placeTv.text = item.strPlace
            // Set on every bind so that a recycled holder reports the item it currently shows.
            b.addToCalendar.onClick { listener.addToCalendar(item) }

            // Both branches set visibility, so a recycled row that had a category does not keep
            // showing it.
            if (item.strCategory.isNotEmpty()) {
                b.category.text = item.strCategory
                b.category.visible()
            } else {
                b.category.gone()
            }
            b.card.setOnClickListener {
                // When isEvent is true, the whole item is opened. Otherwise only its date string
                // is passed on.
                if (isEvent) {
                    listener.openEvent(item)
                } else {
                    listener.openSession(item.strDate)
                }
            }
        }
    }
}
