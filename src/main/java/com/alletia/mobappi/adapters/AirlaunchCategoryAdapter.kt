/*
 * Lists categories with a title and a checkbox mirroring `isSelected`, and hands the tapped
 * category to `AirlaunchCategoryListener`. The adapter never changes selection itself. A checkbox
 * changes only when a new list is assigned to `items` and the diff finds a different `isSelected`
 * for a row with the same `id`. The new list is copied into `mItems`, and only the changed rows
 * are rebound.
 */
package com.alletia.mobappi.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.RowCategoryBinding
import com.alletia.mobappi.datamanager.room.airlaunch.model.AirlaunchCategory

class AirlaunchCategoryAdapter(private val listener: AirlaunchCategoryListener): RecyclerView.Adapter<AirlaunchCategoryAdapter.ViewHolder>() {
    private val mItems: MutableList<AirlaunchCategory> = mutableListOf()
    var items: List<AirlaunchCategory>

        get() {
            return mItems
        }
        set(value) {
            // The old side of the diff is `mItems`, which holds the same objects the caller passed
            // last time. A category changed in place and passed again is compared with itself,
            // finds no difference, and its row is not rebound.
            val result = DiffUtil.calculateDiff(AirlaunchCategoryDiffCallback(
                mItems,
                value
            ))
            mItems.clear()
            mItems.addAll(value)
            result.dispatchUpdatesTo(this)
        }

    inner class AirlaunchCategoryDiffCallback(val oldList: List<AirlaunchCategory>, val newList: List<AirlaunchCategory>) : DiffUtil.Callback() {
        /**
         * Rows are matched by `id`, so a renamed or reselected category keeps its row instead of
         * being removed and inserted.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition].id == newList[newItemPosition].id

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        /**
         * For example, the same `id` with `isSelected` going from false to true gives a content
         * mismatch, so the row is rebound and its checkbox becomes checked.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition].title == newList[newItemPosition].title && oldList[oldItemPosition].isSelected == newList[newItemPosition].isSelected
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DataBindingUtil.inflate<RowCategoryBinding>(
            LayoutInflater.from(parent.context),
            R.layout.row_category,
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemCount(): Int = items.size

    private fun getItem(position: Int): AirlaunchCategory = items[position]

    inner class ViewHolder(val b: RowCategoryBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: AirlaunchCategory) {
            b.category.text = item.title
            b.check.isChecked = item.isSelected

            // The captured item is the object from this bind. Moves dispatched by the diff do not
            // rebind, but the row still refers to the same category, and content changes rebind
            // with the new object.
            b.root.setOnClickListener { listener.onClick(item) }
        }
    }

    interface AirlaunchCategoryListener {
        fun onClick(item: AirlaunchCategory)
    }
}
