/*
 * Lists news items with title, description and an optional Glide-loaded thumbnail, and requests
 * further pages while rows are bound. addItems appends a page through the items setter. The setter
 * diffs the lists, re-arms the trigger and dispatches the changes. getItem serves onBindViewHolder
 * and fires onMoreItemsRequested at most once per assigned list.
 */
package com.alletia.mobappi.adapters.news

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.NewsNewRowBinding
import com.alletia.mobappi.datamanager.model.NewsNew
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.visible

class NewsNewAdapter(
    val onClick: (item: NewsNew) -> Unit,
    val onMoreItemsRequested: () -> Unit
) : RecyclerView.Adapter<NewsNewAdapter.ViewHolder>() {

    private val mItems = mutableListOf<NewsNew>()
    var items: List<NewsNew>
        get() = mItems
        set(value) {
            // Re-arms paging so that one request can fire after each new or appended list.
            triggerEnabled = true
            // Must run before mItems is cleared, since the callback reads mItems as the old list.
            val diffResult = DiffUtil.calculateDiff(NewsNewDiffCallback(mItems, value))
            mItems.clear()
            mItems.addAll(value)
            diffResult.dispatchUpdatesTo(this)
        }

    private var triggerEnabled = true

    inner class NewsNewDiffCallback(
        private val oldList: List<NewsNew>,
        private val newList: List<NewsNew>
    ) :
        DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].id == newList[newItemPosition].id
        }

        /**
         * Only title and description count as content, so a thumbnail URL change alone does not
         * rebind the row.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].strTitle == newList[newItemPosition].strTitle &&
                    oldList[oldItemPosition].strDesc == newList[newItemPosition].strDesc
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsNewAdapter.ViewHolder {
        val itemBinding =
            DataBindingUtil.inflate<NewsNewRowBinding>(
                LayoutInflater.from(parent.context),
                R.layout.news_new_row,
                parent,
                false
            )
        return ViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: NewsNewAdapter.ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemCount() = items.size

    private fun getItem(position: Int): NewsNew? {
        // Requests the next page once binding reaches the current page threshold
        if (triggerEnabled) {
            // Positions come in bands 24 wide: 0–23 keep 15.84, 24–47 give 39.84, and 48–71 give
            // 63.84.
            var offsetTotal = 15.84f
            var i = 1
            while (position >= i * 24) {
                offsetTotal += 24
                i++
            }
            val totalLimit = if (offsetTotal > mItems.size) mItems.size.toFloat() else offsetTotal
            // Matches only the single position ceil(limit) + 1. With 30 items, position 17 gives
            // 16 == ceil(15.84); with 50 items, position 41 gives 40 == ceil(39.84).
            if (position - 1 == Math.ceil(totalLimit.toDouble()).toInt()) {
                triggerEnabled = false
                onMoreItemsRequested()
            }
        }
        // A position past the end yields null, which bind skips.
        return if (items.size > position) items[position] else null
    }

    /**
     * A null page is ignored. A separate list is built because the setter clears mItems before
     * adding the new value.
     */
    fun addItems(newNews: List<NewsNew>?) {
        newNews?.let {
            val newList = mutableListOf<NewsNew>()
            newList.addAll(mItems)
            newList.addAll(it)
            items = newList
        }
    }

    inner class ViewHolder(val b: NewsNewRowBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: NewsNew?) {
            item?.let { n ->
                b.root.setOnClickListener {
                    onClick(n)
                }
                b.title.text = n.strTitle
                b.description.text = n.strDesc
                // An empty thumbnail URL hides the whole card rather than showing an empty image.
                if (n.strUrlThumb.isNotEmpty()) {
                    b.card.visible()
                    Glide.with(b.image).load(n.strUrlThumb).into(b.image)
                } else {
                    b.card.gone()
                }
            }
        }
    }
}
