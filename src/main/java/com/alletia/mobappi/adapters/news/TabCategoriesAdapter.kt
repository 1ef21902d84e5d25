/*
 * Shows news categories as a RecyclerView list of tabs, each row displaying a category title and
 * reporting taps through onClick. Replacing items and appending through addItems both go through
 * the items setter. That setter diffs old against new by id, then by title and description, so
 * only changed rows are animated and rebound.
 */
package com.alletia.mobappi.adapters.news

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.TabCategoryItemBinding
import com.alletia.mobappi.datamanager.model.NewsCategory

class TabCategoriesAdapter(
    val onClick: (NewsCategory) -> Unit
) : RecyclerView.Adapter<TabCategoriesAdapter.ViewHolder>() {

    private val mItems: MutableList<NewsCategory> = mutableListOf()

    var items: List<NewsCategory>
        get() = mItems
        set(items) {
            // The diff must be computed before mItems is cleared, because the callback receives
            // mItems itself as the old list; clearing first would compare against an empty list
            // and report every row as inserted.
            val result = DiffUtil.calculateDiff(
                NewsCategoryDiffCallback(
                    this.mItems,
                    items
                )
            )
            this.mItems.clear()
            this.mItems.addAll(items)
            result.dispatchUpdatesTo(this)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DataBindingUtil.inflate<TabCategoryItemBinding>(
            LayoutInflater.from(parent.context),
            R.layout.tab_category_item, parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * A null list changes nothing. Otherwise the current items plus the new ones are passed to the
     * setter, so with 3 rows and 2 added the diff reports inserts at positions 3 and 4, provided
     * the new ids differ from the existing ones.
     */
    fun addItems(news: List<NewsCategory>?) {
        news?.let {
            val list = mutableListOf<NewsCategory>()
            list.addAll(mItems)
            list.addAll(it)
            items = list
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun getItem(position: Int): NewsCategory {
        return items[position]
    }

    inner class NewsCategoryDiffCallback(
        private val oldList: List<NewsCategory>,
        private val newList: List<NewsCategory>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].id == newList[newItemPosition].id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].strTitle == newList[newItemPosition].strTitle &&
                    oldList[oldItemPosition].strDesc == newList[newItemPosition].strDesc
        }
    }

    inner class ViewHolder(val b: TabCategoryItemBinding) : RecyclerView.ViewHolder(b.root) {

        fun bind(item: NewsCategory) {
            b.categoryName.text = item.strTitle
            // The listener is set again on every bind so that a recycled row reports the item it
            // now shows.
            b.root.setOnClickListener { onClick(item) }
        }
    }
}
