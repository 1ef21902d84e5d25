/*
 * Lists news categories as rows whose thumbnail and banner images are loaded with Glide, and asks
 * its owner for more rows as binding moves down the list. Pages arrive through addItems, which
 * appends them through the items setter. The setter diffs, re-arms the paging trigger and
 * dispatches the changes. Binding goes through getItem, which also decides whether to call
 * onMoreItemsRequested. The trigger then stays off until the next list is assigned.
 */
package com.alletia.mobappi.adapters.news

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.NewsCategoryRowBinding
import com.alletia.mobappi.datamanager.model.NewsCategory
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.visible

class NewsCategoryAdapter(
    val onClick: (item: NewsCategory) -> Unit,
    val onMoreItemsRequested: () -> Unit
) : RecyclerView.Adapter<NewsCategoryAdapter.ViewHolder>() {

    private val mItems = mutableListOf<NewsCategory>()
    var items: List<NewsCategory>
        get() = mItems
        set(value) {
            // Re-arming here lets one more page request fire after each new list, including lists
            // appended by addItems.
            triggerEnabled = true
            // Computed before mItems is cleared, because the callback reads mItems as the old
            // list.
            val diffResult = DiffUtil.calculateDiff(NewsCategoryDiffCallback(mItems, value))
            mItems.clear()
            mItems.addAll(value)
            diffResult.dispatchUpdatesTo(this)
        }

    /**
     * Keeps onMoreItemsRequested to at most one call per list assigned to items.
     */
    private var triggerEnabled = true

    inner class NewsCategoryDiffCallback(
        private val oldList: List<NewsCategory>,
        private val newList: List<NewsCategory>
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
         * Only title and description are compared, so a row whose image URLs change while these
         * stay equal is not rebound.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].strTitle == newList[newItemPosition].strTitle &&
                    oldList[oldItemPosition].strDesc == newList[newItemPosition].strDesc
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsCategoryAdapter.ViewHolder {
        val itemBinding =
            DataBindingUtil.inflate<NewsCategoryRowBinding>(
                LayoutInflater.from(parent.context),
                R.layout.news_category_row,
                parent,
                false
            )
        return ViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: NewsCategoryAdapter.ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemCount() = items.size

    private fun getItem(position: Int): NewsCategory? {
        // Disables the trigger and asks for the next page once binding reaches the current page
        // threshold
        if (triggerEnabled) {
            // Thresholds lie 24 apart at 15.84, 39.84, 63.84 and so on. For position 40 the loop
            // passes 15.84 and 39.84 and stops at 63.84.
            var offsetTotal = 15.84f
            while (position > offsetTotal) {
                offsetTotal += 24f
            }
            // The threshold is capped at the list size. With 30 items and position 20, the limit
            // is 30, and 21 >= 30 is false; with 24 items position 15 reaches 15.84.
            val totalLimit = if (offsetTotal > mItems.size) mItems.size.toFloat() else offsetTotal
            if (position + 1 >= totalLimit) {
                triggerEnabled = false
                onMoreItemsRequested()
            }
        }
        // A position past the end yields null, and bind then skips the row.
        return if (items.size > position) items[position] else null
    }

    /**
     * A null page is ignored. A separate list is built because the setter clears mItems before
     * copying the new value in, so passing mItems itself would drop every row.
     */
    fun addItems(newNews: List<NewsCategory>?) {
        newNews?.let {
            val newList = mutableListOf<NewsCategory>()
            newList.addAll(mItems)
            newList.addAll(it)
            items = newList
        }
    }

    inner class ViewHolder(val b: NewsCategoryRowBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: NewsCategory?) {
            // For a null item, the recycled views keep whatever they showed before.
            item?.let { n ->
                b.root.setOnClickListener {
                    onClick(n)
                }
                b.title.text = n.strTitle
                b.description.text = n.strDesc
                // An empty thumbnail URL hides the whole image card rather than leaving an empty
                // frame.
                if (n.strUrlThumb.isNotEmpty()) {
                    b.card.visible()
                    Glide.with(b.image).load(n.strUrlThumb).into(b.image)
                } else {
                    b.card.gone()
                }
                // A banner replaces the title and description with the banner image shown as the
                // background; a recycled row without one shows them again.
                if (n.strUrlBanner.isNotEmpty()) {
                    b.title.gone()
                    b.description.gone()
                    Glide.with(b.constraintBg).load(n.strUrlBanner).into(b.constraintBg)
                    b.constraintBg.visible()
                } else {
                    b.title.visible()
                    b.description.visible()
                    b.constraintBg.gone()
                }
            }
        }
    }
}
