/*
 * Shows SocialItem rows with each item's title and URL, and passes a tapped item to the onClick
 * lambda. setItems replaces the whole content and redraws every row.
 */
package com.alletia.mobappi.adapters.social

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.R
import com.alletia.mobappi.datamanager.model.SocialItem

/**
 * The social links of SocialActivity; a tap hands the item to onClick.
 */
class SocialItemAdapter(private val onClick: (item: SocialItem) -> Unit) : RecyclerView.Adapter<SocialItemAdapter.ViewHolder>() {

    private val items = mutableListOf<SocialItem>()

    /**
     * A null list leaves the adapter empty. The items are copied into the adapter's own list, so
     * later changes to the caller's list do not show.
     */
    fun setItems(newItems: List<SocialItem>?) {
        items.clear()
        newItems?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_social, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount() = items.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The click listener is set again on each bind, so a recycled row reports the item it now
         * shows.
         */
        fun bind(item: SocialItem) {
            itemView.findViewById<TextView>(R.id.title).text = item.strTitle
            itemView.findViewById<TextView>(R.id.url).text = item.strUrl
            itemView.setOnClickListener { onClick(item) }
        }
    }
}
