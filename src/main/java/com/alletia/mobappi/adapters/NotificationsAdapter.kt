/*
 * Lists stored notifications as cards in a RecyclerView, using the same diff-then-replace update
 * as the other adapters. Rows are matched by id, and a row is rebound only when its title,
 * description or new flag changes. Binding formats the stored timestamp for display, shows an
 * image only when a URL is present, and shows a disclosure marker for webview notifications. Image
 * taps and card taps go to separate listener methods.
 */
package com.alletia.mobappi.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.RowNotificationBinding
import com.alletia.mobappi.datamanager.room.airlaunch.AirlaunchNotification
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.toDate
import com.alletia.skotlinextensions.toString
import com.alletia.skotlinextensions.visible
import com.alletia.skotlinextensions.visibleIf

class NotificationsAdapter(private val listener: AirlaunchNotificationListener) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    /**
     * This is the adapter's own copy; the setter diffs against it before replacing its contents,
     * so the old list is read before it is cleared.
     */
    private val mItems = mutableListOf<AirlaunchNotification>()

    var items: List<AirlaunchNotification>
        get() = mItems
        set(value) {
            val result = DiffUtil.calculateDiff(AirlaunchNotificationDiffCallback(mItems, value))
            mItems.clear()
            mItems.addAll(value)
            result.dispatchUpdatesTo(this)
        }

    interface AirlaunchNotificationListener {
        fun onClick(item: AirlaunchNotification)
        /**
         * This is called for taps on the image view, while onClick is called for taps anywhere
         * else on the card.
         */
        fun onClickImage(item: AirlaunchNotification)
    }

    inner class AirlaunchNotificationDiffCallback(private val oldList: List<AirlaunchNotification>,
                                                  private val newList: List<AirlaunchNotification>) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldIndex: Int, newIndex: Int): Boolean {
            return oldList[oldIndex].id == newList[newIndex].id
        }

        override fun areContentsTheSame(oldIndex: Int, newIndex: Int): Boolean {
            // Only these three fields count, so a notification whose date, image or code changes
            // under the same id is not rebound.
            return oldList[oldIndex].title == newList[newIndex].title &&
                   oldList[oldIndex].descripcio == newList[newIndex].descripcio &&
                   oldList[oldIndex].isNew == newList[newIndex].isNew
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DataBindingUtil.inflate<RowNotificationBinding>(LayoutInflater.from(parent.context),
                R.layout.row_notification, parent, false)

        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun getItem(position: Int): AirlaunchNotification {
        return items[position]
    }

    inner class ViewHolder(val b: RowNotificationBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: AirlaunchNotification) {
            b.title.text = item.title
            b.description.text = item.descripcio
            // The stored value is parsed as a 14-digit year-to-second timestamp and then shown
            // with an abbreviated weekday, day/month/year and 24-hour time.
            b.date.text = item.date.toDate("yyyyMMddHHmmss").toString("EE dd/MM/yyyy, HH:mm")
            // An empty URL hides the image. Otherwise visible restores it on a recycled holder
            // that had hidden it, before Glide loads into it.
            if (item.urlImg.isEmpty()) b.image.gone()
            else {
                b.image.visible()
                Glide.with(b.image).load(item.urlImg).into(b.image)
            }
            // The disclosure marker appears only for code "webview" and is hidden for every other
            // code.
            b.disclosure.visibleIf(item.code == "webview")
            // The image listener is set even when the image is gone, but a gone view receives no
            // taps.
            b.image.setOnClickListener { listener.onClickImage(item) }
            b.card.setOnClickListener { listener.onClick(item) }
        }
    }
}
