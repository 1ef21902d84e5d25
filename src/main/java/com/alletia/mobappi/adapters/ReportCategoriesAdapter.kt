/*
 * Shows report categories with a single selection mark, which is tracked as a position in
 * lastChecked. A tap records the tapped row's adapter position and shows its check at once. It
 * then requests a full rebind so that each row recomputes its check from lastChecked, and finally
 * tells the listener. Item updates use the same diff-then-replace pattern, with rows matched by id
 * and compared on title and image URL. Images load through Glide, which falls back to a fixed
 * drawable when loading fails.
 */
package com.alletia.mobappi.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.RowReportsCategoryItemBinding
import com.alletia.mobappi.datamanager.model.ReportCategory
import com.alletia.skotlinextensions.setVisibility
import com.alletia.skotlinextensions.visible

class ReportCategoriesAdapter(private val listener: ReportCategoryListener) : RecyclerView.Adapter<ReportCategoriesAdapter.ViewHolder>() {

    private val mItems = mutableListOf<ReportCategory>()

    /**
     * Holds the adapter position of the selected category, where -1 matches no row. Because it is
     * a position rather than an id, replacing items keeps the mark on whatever category ends up at
     * that index.
     */
    private var lastChecked: Int = -1
    var items: List<ReportCategory>
        get() = mItems
        set(value) {
            // The diff is computed before mItems is cleared, because the callback reads mItems as
            // the old list.
            val result = DiffUtil.calculateDiff(ReportCategoryDiffCallback(mItems, value))
            mItems.clear()
            mItems.addAll(value)
            result.dispatchUpdatesTo(this)
        }

    interface ReportCategoryListener {
        fun onClick(item: ReportCategory)
    }

    inner class ReportCategoryDiffCallback(private val oldList: List<ReportCategory>,
                                                  private val newList: List<ReportCategory>) : DiffUtil.Callback() {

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
            // Rows with the same id are rebound only when the title or the image URL differs.
            return oldList[oldIndex].title == newList[newIndex].title &&
                    oldList[oldIndex].urlImg == newList[newIndex].urlImg
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DataBindingUtil.inflate<RowReportsCategoryItemBinding>(LayoutInflater.from(parent.context),
            R.layout.row_reports_category_item, parent, false)

        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun getItem(position: Int): ReportCategory {
        return items[position]
    }

    inner class ViewHolder(val b: RowReportsCategoryItemBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: ReportCategory, position: Int) {
            // R.drawable.general is shown in place of the image whenever Glide fails to load
            // urlImg.
            Glide.with(b.image)
                .applyDefaultRequestOptions(
                    RequestOptions()
                        .error(R.drawable.general)
                )
                .load(item.urlImg)
                .into(b.image)
            b.title.text = item.title
            // This is recomputed on every bind, so after a full rebind only the row at lastChecked
            // shows the check.
            b.check.setVisibility(position == lastChecked)
            b.card.setOnClickListener {
                // The previous selection is kept so that its row can be refreshed after
                // lastChecked moves.
                val temp: Int = lastChecked
                // The position at tap time, as a moved row is not bound again.
                lastChecked = adapterPosition
                // The check is shown at once on the tapped row, before the rebind runs.
                b.check.visible()
                // A full rebind reapplies the check rule to every row, which hides the check on
                // the previously selected one.
                notifyDataSetChanged()
                if (temp > 0)
                    notifyItemChanged(temp)
                // The listener receives the item captured when this row was last bound.
                listener.onClick(item)
            }
        }
   }
}
