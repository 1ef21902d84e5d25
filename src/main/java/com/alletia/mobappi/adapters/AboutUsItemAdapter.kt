/*
 * Renders the about-us sections, each with a title, HTML body text, an image pager that appears
 * only when the section has images, and a play button tied to the video URL. New lists are applied
 * through a DiffUtil diff keyed by `id`, copied into `mItems` before the updates are dispatched.
 * Each row with images gets its own non-zoomable `ImagePagerAdapter`, built from the stored
 * `context`. Taps on a page or on the play button go to `AboutUsItemListener` with that section's
 * data.
 */
package com.alletia.mobappi.adapters

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.ItemAboutUsBinding
import com.alletia.mobappi.datamanager.model.AboutUsItem
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.visible
import com.alletia.skotlinextensions.visibleIf

class AboutUsItemAdapter(private val context: Context, private val listener: AboutUsItemListener): RecyclerView.Adapter<AboutUsItemAdapter.ViewHolder>() {
    private val mItems: MutableList<AboutUsItem> = mutableListOf()
    var items: List<AboutUsItem>

        get() {
            // Returns the backing list itself, so a caller's reference follows later assignments.
            return mItems
        }
        set(value) {
            // Diffing against `mItems` before it is cleared is what lets unchanged sections keep
            // their views. Clearing first would make every row look inserted.
            val result = DiffUtil.calculateDiff(AboutUsItemDiffCallback(
                mItems,
                value
            ))
            mItems.clear()
            mItems.addAll(value)
            result.dispatchUpdatesTo(this)
        }

    inner class AboutUsItemDiffCallback(val oldList: List<AboutUsItem>, val newList: List<AboutUsItem>) : DiffUtil.Callback() {
        /**
         * A section whose `id` stays the same keeps its row when it moves, and is rebound only if
         * one of the compared fields differs.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition].id == newList[newItemPosition].id

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        /**
         * Everything a row shows counts. arrayImg is compared with ==, which checks list elements in
         * order, so reordered images count as changed content.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition].strUrlVideo == newList[newItemPosition].strUrlVideo && oldList[oldItemPosition].arrayImg == newList[newItemPosition].arrayImg &&
                oldList[oldItemPosition].strTitle == newList[newItemPosition].strTitle && oldList[oldItemPosition].strHtmlContent == newList[newItemPosition].strHtmlContent
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DataBindingUtil.inflate<ItemAboutUsBinding>(
            LayoutInflater.from(parent.context),
            R.layout.item_about_us,
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemCount(): Int = items.size

    private fun getItem(position: Int): AboutUsItem = items[position]

    inner class ViewHolder(val b: ItemAboutUsBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: AboutUsItem) {
            b.title.text = item.strTitle
            // From API 24 (N) on, the mode flag is required. `FROM_HTML_MODE_LEGACY` keeps
            // paragraph spacing like the older single-argument call used below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                b.description.text = Html.fromHtml(item.strHtmlContent, Html.FROM_HTML_MODE_LEGACY)
            } else {
                b.description.text = Html.fromHtml(item.strHtmlContent)
            }

            // Both branches set the card's visibility because holders are recycled. Without the
            // `gone()` branch, a section with no images could show the card left over from a
            // previous section.
            if (item.arrayImg.isEmpty()) {
                b.imagesCardView.gone()
            } else {
                b.imagesCardView.visible()
                // A new pager adapter is built on every bind. The click lambda captures this
                // bind's `item`, so a tap reports this section's full image list and the page
                // index within it.
                b.imagesPager.adapter = ImagePagerAdapter(context, item.arrayImg, false) { selected ->
                    listener.onImageClick(item.arrayImg, selected)
                }
            }

            // The condition is an empty check, so a blank but non-empty URL still counts as a
            // video.
            b.playButton.visibleIf(item.strUrlVideo.isNotEmpty())

            // The listener is replaced on every bind, so a recycled holder never sends the
            // previous section's URL. It is set even when the button is hidden.
            b.playButton.onClick {
                listener.onVideoClick(item.strUrlVideo)
            }
        }
    }

    interface AboutUsItemListener {
        fun onVideoClick(videoUrl: String)

        fun onImageClick(images: List<String>, selected: Int)
    }
}
