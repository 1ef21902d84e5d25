/*
 * Pages through a fixed list of image URLs, one view per URL, with zoom turned on or off for every
 * page. Nothing in the adapter changes `items` or calls a notify method, so the list is expected
 * to stay as it was when the adapter was built. A tap on a page passes its index to the `listener`
 * lambda.
 */
package com.alletia.mobappi.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.PhotoBinding
import com.alletia.skotlinextensions.loadUrl
import com.alletia.skotlinextensions.onClick

/**
 * `zoomable` defaults to true, and `AboutUsItemAdapter` passes false.
 */
class ImagePagerAdapter(val context: Context, val items: List<String>, val zoomable: Boolean = true, val listener: (selected: Int) -> Unit): RecyclerView.Adapter<ImagePagerAdapter.ImageViewholder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewholder {
        val binding = DataBindingUtil.inflate<PhotoBinding>(
            LayoutInflater.from(parent.context),
            R.layout.photo,
            parent,
            false
        )
        return ImageViewholder(binding)

    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ImageViewholder, position: Int) {
        // The index is captured at bind time. That stays correct only while `items` is unchanged.
        holder.bind(items[position], position)
    }

    inner class ImageViewholder(val b: PhotoBinding): RecyclerView.ViewHolder(b.root) {
        fun bind(item: String, position: Int) {
            b.photo.loadUrl(item)
            // Zoom is set on every bind, so a recycled page never keeps another adapter's setting.
            b.photo.setZoomable(zoomable)
            b.root.onClick { listener(position) }
        }
    }
}
