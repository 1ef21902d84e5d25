/*
 * Shows a list of NewsNew items as a RecyclerView grid where getSpan marks some positions as two
 * columns wide and the rest as one, and the ViewHolder restyles each recycled row to match. Data
 * comes in through the items setter or addItems, which diff the old list against the new one and
 * send change notifications. While rows are bound, getItem checks whether the position is near the
 * end of the loaded block and calls onMoreItemsRequested once. triggerEnabled then stays false
 * until the next list assignment turns it back on, so the caller must set or add items before
 * another request can fire.
 */
package com.alletia.mobappi.adapters.news

import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.NewsGridRowBinding
import com.alletia.mobappi.datamanager.model.NewsNew
import com.alletia.mobappi.objects.MobappiApplication
import com.alletia.skotlinextensions.changeDateFormat
import com.alletia.skotlinextensions.dpToPx

/**
 * onMoreItemsRequested is called from inside onBindViewHolder through getItem, and onClick from a
 * row's click listener.
 */
class NewsNewGridAdapter(val onClick: (NewsNew) -> Unit, val onMoreItemsRequested: () -> Unit) : RecyclerView.Adapter<NewsNewGridAdapter.ViewHolder>() {

    /**
     * Backing list changed in place; items exposes it read-only, and getItemCount reads its size.
     */
    private val mItems: MutableList<NewsNew> = mutableListOf()
    var items : List<NewsNew>
        get() = mItems
        set(items) {
            // Re-enable the load more trigger
            triggerEnabled = true
            // The callback keeps a reference to mItems itself, not a copy, so the diff must be
            // computed before mItems is cleared; afterwards the old side would read as already
            // replaced.
            val result = DiffUtil.calculateDiff(NewsNewDiffCallback(mItems, items))
            mItems.clear()
            mItems.addAll(items)
            // Dispatched only after mItems holds the new contents, so the counts the RecyclerView
            // reads match the notifications.
            result.dispatchUpdatesTo(this)
        }

    /**
     * Resolved from the application context on first use and then cached; Context.getColor exists
     * from API 23, and older devices use the deprecated Resources.getColor instead.
     */
    val whiteColor by lazy {
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            MobappiApplication.app.getColor(R.color.white)
        else
            MobappiApplication.app.resources.getColor(R.color.white)
    }

    val blackColor by lazy {
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            MobappiApplication.app.getColor(R.color.black)
        else
            MobappiApplication.app.resources.getColor(R.color.black)
    }

    val greyColor by lazy {
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            MobappiApplication.app.getColor(R.color.grey)
        else
            MobappiApplication.app.resources.getColor(R.color.grey)
    }

    // Internally manages load more trigger
    private var triggerEnabled = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsNewGridAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToParent is false because RecyclerView adds the row view to the parent itself.
        val rowBinding = DataBindingUtil.inflate<NewsGridRowBinding>(inflater, R.layout.news_grid_row, parent, false)
        return ViewHolder(rowBinding)
    }

    override fun onBindViewHolder(holder: NewsNewGridAdapter.ViewHolder, position: Int) {
        holder.bind(getItem(position), position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * While the trigger is on, equivalentItem starts at 15.84 and gains 24 for each full block of
     * 24 below position, so positions 0-23 use 15.84 and 24-47 use 39.84. The value is capped at
     * the list size, rounded up and compared with position - 1. With 50 items, binding position 17
     * (ceil 15.84 = 16) or position 41 (ceil 39.84 = 40) fires the request. Positions at or past
     * items.size return null, and bind then does nothing.
     */
    private fun getItem(position: Int): NewsNew? {
        // Manage trigger to get more items
        if (triggerEnabled) {
            var equivalentItem = 15.84f
            var i = 1
            while (position >= (i * 24)) {
                equivalentItem += 24f
                i++
            }
            if (position - 1 == Math.ceil((if (equivalentItem > mItems.size) mItems.size else equivalentItem).toDouble()).toInt()) {
                // Cleared before the callout, so a callback that sets items synchronously leaves
                // the trigger re-enabled by the setter instead of switched off afterwards.
                triggerEnabled = false
                onMoreItemsRequested()
            }
        }
        return if (items.size > position) {
            items[position]
        } else {
            null
        }
    }

    /**
     * Returns 2 for a full-width cell, otherwise 1. Together the three tests pick positions 0, 3,
     * 6 and 7 in every block of 12: 0, 3, 6, 7, 12, 15, 18, 19 and so on. Position 1 fails the
     * second test because 1 / 2 = 0 is even. Negative input, such as the -1 that bind passes for
     * position 1, matches no test and gets 1.
     */
    fun getSpan(position: Int): Int {
        return if (
                position % 6 == 0 || // Item with position 0, 6, 12...
                ((position - 1) % 6 == 0 && position / 2 % 2 != 0) || // Item with position 7, 19, 31...
                (position % 3 == 0 && (position / 3 - 1) % 4 == 0) // Item with position 3, 15, 27...
        )
            2 else 1
    }

    /**
     * A new list of current items plus news is built because the setter clears mItems before
     * copying from its argument, so passing mItems itself would empty it. A null list changes
     * nothing and leaves the trigger as it was.
     */
    fun addItems(news: List<NewsNew>?) {
        news?.let {
            val itemsToAdd = mutableListOf<NewsNew>()
            itemsToAdd.addAll(mItems)
            itemsToAdd.addAll(it)
            items = itemsToAdd
        }
    }

    /**
     * Rows are matched by id. A matched row counts as changed only when its title or description
     * differs, so changes to other fields such as date or thumbnail do not rebind it.
     */
    inner class NewsNewDiffCallback(private val oldList: List<NewsNew>, private val newList: List<NewsNew>) : DiffUtil.Callback() {

        override fun getNewListSize(): Int { return newList.size }

        override fun getOldListSize(): Int { return oldList.size }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].id == newList[newItemPosition].id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].strTitle == newList[newItemPosition].strTitle
                && oldList[oldItemPosition].strDesc ==  newList[newItemPosition].strDesc
        }
    }

    inner class ViewHolder(val b: NewsGridRowBinding) : RecyclerView.ViewHolder(b.root) {

        fun bind(item: NewsNew?, position: Int) {
            item?.let {

                // Both sets start as copies of the outer and nested layouts' current constraints
                // and are edited per branch. A recycled holder keeps whatever its last bind
                // applied, so each branch sets the ratio, text style, colours and image again.
                val set = ConstraintSet()
                val setNested = ConstraintSet()

                set.clone(b.constraint)
                setNested.clone(b.nestedConstraint)

                // The span of the row
                val span = this@NewsNewGridAdapter.getSpan(position)

                // Full row
                if (span == 2) {

                    // Only the first one on every set full layout
                    if (position % 6 == 0) {

                        // Image Row
                        setNested.clear(b.title.id, ConstraintSet.TOP)
                        // Title and date lose their top and bottom links first, so constraints
                        // from this holder's previous layout do not stay next to the new ones.
                        setNested.clear(b.title.id, ConstraintSet.BOTTOM)
                        setNested.clear(b.date.id, ConstraintSet.TOP)
                        setNested.clear(b.date.id, ConstraintSet.BOTTOM)

                        // Square card; the title hangs above the date and the date sits 16dp above
                        // the bottom, so the text stacks up from the lower edge over the picture.
                        set.setDimensionRatio(b.card.id, "1f")

                        setNested.connect(b.title.id, ConstraintSet.BOTTOM, b.date.id, ConstraintSet.TOP)
                        setNested.connect(b.date.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, dpToPx(MobappiApplication.app, 16))

                        // Case big headline
                        b.title.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                        b.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)

                        // An empty thumbnail URL falls back to the launcher icon.
                        if (item.strUrlThumb.isNotEmpty()) {
                            Glide.with(b.image).load(item.strUrlThumb).into(b.image)
                        } else {
                            Glide.with(b.image).load(R.mipmap.ic_launcher).into(b.image)
                        }

                        // The shadow drawable is set wherever a picture is shown and removed
                        // wherever only a solid colour is used.
                        b.imageShadow.background = MobappiApplication.app.getDrawable(R.drawable.news_shadow_foreground)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            b.title.setTextColor(whiteColor)
                            b.date.setTextColor(whiteColor)
                        } else {
                            @Suppress("DEPRECATION")
                            b.title.setTextColor(whiteColor)
                            @Suppress("DEPRECATION")
                            b.date.setTextColor(whiteColor)
                        }

                    } else {

                        // Image Row
                        setNested.clear(b.title.id, ConstraintSet.TOP)
                        setNested.clear(b.title.id, ConstraintSet.BOTTOM)
                        setNested.clear(b.date.id, ConstraintSet.TOP)
                        setNested.clear(b.date.id, ConstraintSet.BOTTOM)

                        // Wide span-2 rows (positions 3, 7, 15, 19 and so on) get ratio "2f".
                        // Title and date form a chain between the top and bottom of the nested
                        // layout, and no picture is shown.
                        set.setDimensionRatio(b.card.id, "2f")

                        setNested.connect(b.title.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                        setNested.connect(b.title.id, ConstraintSet.BOTTOM, b.date.id, ConstraintSet.TOP)
                        setNested.connect(b.date.id, ConstraintSet.TOP, b.title.id, ConstraintSet.BOTTOM)
                        setNested.connect(b.date.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

                        // Case big headline
                        b.title.setTypeface(null, Typeface.BOLD)
                        b.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            b.image.setBackgroundColor(blackColor)
                            b.title.setTextColor(whiteColor)
                            b.date.setTextColor(whiteColor)
                        } else {
                            @Suppress("DEPRECATION")
                            b.image.setBackgroundColor(blackColor)
                            b.title.setTextColor(whiteColor)
                            b.date.setTextColor(whiteColor)
                        }
                        // Clears any image left by a recycled holder, and cancels a load still on its
                        // way, so only the black background shows.
                        Glide.with(b.image).clear(b.image)
                        b.imageShadow.background = null

                    }
                } else { // Normal row (span == 1)

                    // Plain text thing
                    setNested.clear(b.title.id, ConstraintSet.TOP)
                    setNested.clear(b.title.id, ConstraintSet.BOTTOM)
                    setNested.clear(b.date.id, ConstraintSet.TOP)
                    setNested.clear(b.date.id, ConstraintSet.BOTTOM)

                    // Span-1 cells anchor title and date to the bottom the same way the square
                    // headline does, with a smaller bold title.
                    setNested.connect(b.title.id, ConstraintSet.BOTTOM, b.date.id, ConstraintSet.TOP)
                    setNested.connect(b.date.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, dpToPx(MobappiApplication.app, 16))

                    set.setDimensionRatio(b.card.id, "1f")

                    b.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    b.title.typeface = Typeface.create("sans-serif-black", Typeface.BOLD)

                    // Positions divisible by 4 get white with black text. A cell two places after
                    // a span-1 cell divisible by 4 gets black. Every other span-1 cell shows its
                    // thumbnail on grey. For example, 8 is white, 10 is black because 8 is span 1,
                    // and 2 is grey because position 0 is span 2.
                    if (position % 4 == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            b.image.setBackgroundColor(whiteColor)
                            b.title.setTextColor(blackColor)
                            b.date.setTextColor(blackColor)
                        } else {
                            @Suppress("DEPRECATION")
                            b.image.setBackgroundColor(whiteColor)
                            b.title.setTextColor(blackColor)
                            b.date.setTextColor(blackColor)
                        }

                        Glide.with(b.image).clear(b.image)
                        b.imageShadow.background = null
                    } else if (getSpan(position - 2) == 1 && (position - 2) % 4 == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            b.image.setBackgroundColor(blackColor)
                            b.title.setTextColor(whiteColor)
                            b.date.setTextColor(whiteColor)
                        } else {
                            @Suppress("DEPRECATION")
                            b.image.setBackgroundColor(blackColor)
                            b.title.setTextColor(whiteColor)
                            b.date.setTextColor(whiteColor)
                        }

                        Glide.with(b.image).clear(b.image)
                        b.imageShadow.background = null
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            b.image.setBackgroundColor(greyColor)
                            b.title.setTextColor(whiteColor)
                            b.date.setTextColor(whiteColor)
                        } else {
                            @Suppress("DEPRECATION")
                            b.image.setBackgroundColor(greyColor)
                            b.title.setTextColor(whiteColor)
                            b.date.setTextColor(whiteColor)
                        }
                        b.imageShadow.background = MobappiApplication.app.getDrawable(R.drawable.news_shadow_foreground)

                        if (item.strUrlThumb.isNotEmpty()) {
                            Glide.with(b.image).load(item.strUrlThumb).into(b.image)
                        } else {
                            Glide.with(b.image).load(R.mipmap.ic_launcher).into(b.image)
                        }
                    }

                }

                // Applied only after the branches have finished editing the copies, so the card
                // ratio and the nested text positions change together on each bind.
                set.applyTo(b.constraint)
                setNested.applyTo(b.nestedConstraint)

                // Replaced on every bind, so a recycled row reports the item it now shows.
                b.root.setOnClickListener { onClick(item) }

                b.title.text = item.strTitle
                // strDate is read with the pattern yyyyMMddHHmmss and shown as day/month/year.
                b.date.text = item.strDate.changeDateFormat("yyyyMMddHHmmss", "dd/MM/yyyy")
            }
        }
    }
}
