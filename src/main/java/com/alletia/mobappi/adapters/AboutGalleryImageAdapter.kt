/*
 * Shows a list of gallery images as thumbnail rows and reports which row was tapped. Assigning
 * `items` diffs the new list against the stored one, copies it into the backing list, and then
 * sends only the resulting inserts, removals, moves and changes to the RecyclerView. The diff
 * treats the full image URL as a row's identity, while the bound view only ever loads the
 * thumbnail URL. A tap calls `ImageListener` with the row's current adapter position, which is its
 * index in `items`.
 */
package com.alletia.mobappi.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.AboutGalleryItemBinding
import com.alletia.mobappi.datamanager.model.AboutContactItem

class AboutGalleryImageAdapter(private val listener: ImageListener): RecyclerView.Adapter<AboutGalleryImageAdapter.ViewHolder>() {
    private val mItems: MutableList<AboutContactItem.Img> = mutableListOf()
    /**
     * The getter hands out the backing list itself, not a copy, so a reference kept by a caller
     * shows every later assignment.
     */
    var items: List<AboutContactItem.Img>

        get() {
            return mItems
        }
        set(value) {
            // The diff must be computed before `mItems.clear()`, while `mItems` still holds the
            // old rows. Dispatch must come after `addAll`, so that any row rebound because of the
            // updates reads the new data.
            val result = DiffUtil.calculateDiff(ImgDiffCallback(
                mItems,
                value
            ))
            mItems.clear()
            mItems.addAll(value)
            result.dispatchUpdatesTo(this)
        }

    inner class ImgDiffCallback(val oldList: List<AboutContactItem.Img>, val newList: List<AboutContactItem.Img>) : DiffUtil.Callback() {
        /**
         * Two images with the same full URL count as the same row, even if they sit at different
         * positions.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition].strUrlImg == newList[newItemPosition].strUrlImg

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        /**
         * Both URLs must match for a row to be left alone. For example, if only the thumbnail URL
         * changes, the row keeps its place but is rebound, which reloads the thumbnail.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition].strUrlThumb == newList[newItemPosition].strUrlThumb && oldList[oldItemPosition].strUrlImg == newList[newItemPosition].strUrlImg

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DataBindingUtil.inflate<AboutGalleryItemBinding>(
            LayoutInflater.from(parent.context),
            R.layout.about_gallery_item,
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), position)
    }

    override fun getItemCount(): Int = items.size

    private fun getItem(position: Int): AboutContactItem.Img = items[position]

    inner class ViewHolder(val b: AboutGalleryItemBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: AboutContactItem.Img, position: Int) {
            // `into` the same view that a recycled holder used before makes Glide drop that view's
            // earlier request, so an old thumbnail does not land in a reused row.
            Glide
                .with(b.image)
                .load(item.strUrlThumb)
                .into(b.image)

            // The position at tap time, as a moved row is not bound again.
            b.root.setOnClickListener { listener.onClick(adapterPosition) }
        }
    }

    interface ImageListener {
        fun onClick(selected: Int)
    }
}
