/*
 * Displays menu modules as tappable cards in a RecyclerView. Assigning items diffs the new list
 * against the adapter's copy, replaces that copy and dispatches the resulting change
 * notifications. Each bound row gets a card tint, which is menuButtonColor scaled by a factor
 * chosen from its position. It also gets an icon taken from a URL or from the module type. The
 * push-notifications module also gets a badge that an asynchronous count request fills in later. A
 * tap on any row passes that row's item to the listener.
 */
package com.alletia.mobappi.adapters

import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.RowMenuBinding
import com.alletia.mobappi.datamanager.CountListener
import com.alletia.mobappi.datamanager.getNotificationCount
import com.alletia.mobappi.helpers.AirlaunchPrefs
import com.alletia.mobappi.objects.MobappiApplication
import com.alletia.mobappi.objects.smenu.MenuModule
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.invisible
import com.alletia.skotlinextensions.loadUrl
import com.alletia.skotlinextensions.visible

class MenuAdapter(private val listener: MenuItemListener) : RecyclerView.Adapter<MenuAdapter.ViewHolder>() {

    /**
     * The adapter owns this list, and the setter copies elements into it, so later changes to the
     * list that was passed in are not seen.
     */
    private val mItems = mutableListOf<MenuModule>()

    var items: List<MenuModule>
        get() = mItems
        set(value) {
            // The diff must be calculated before mItems is cleared, because the callback reads
            // mItems as the old list; clearing first would make every row look newly inserted.
            val result = DiffUtil.calculateDiff(MenuItemDiffCallback(mItems, value))
            mItems.clear()
            mItems.addAll(value)
            // This is dispatched after the copy, so the notified positions match what getItemCount
            // and getItem now read.
            result.dispatchUpdatesTo(this)
        }

    interface MenuItemListener {
        fun onClick(item: MenuModule)
    }

    inner class MenuItemDiffCallback(private val oldList: List<MenuModule>,
                                     private val newList: List<MenuModule>) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldIndex: Int, newIndex: Int): Boolean {
            return oldList[oldIndex].id == newList[newIndex].id
        }

        /**
         * This relies on MenuModule's equals, so a row with the same id is rebound only when
         * equals reports a difference.
         */
        override fun areContentsTheSame(oldIndex: Int, newIndex: Int): Boolean {
            return oldList[oldIndex] == newList[newIndex]
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuAdapter.ViewHolder {
        val binding = DataBindingUtil.inflate<RowMenuBinding>(LayoutInflater.from(parent.context),
                R.layout.row_menu, parent, false)

        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MenuAdapter.ViewHolder, position: Int) {
        // The position is passed along so bind can pick the tint and later check whether the
        // holder was recycled.
        holder.bind(getItem(position), position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun getItem(position: Int): MenuModule {
        return items[position]
    }

    inner class ViewHolder(private val b: RowMenuBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: MenuModule, position: Int) {
            // Visibility is reset first because a recycled holder may have been made invisible by
            // an earlier item that had no icon.
            b.icon.visible()

            // getColor with a Theme argument exists from API 23; older devices use the
            // single-argument form, and both read the same colour resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The factor repeats every five rows: position 7 gives 7 % 5 = 2, which selects
                // scale 1.0, so the colour is unchanged apart from alpha.
                b.card.setCardBackgroundColor(brightness(MobappiApplication.app.resources.getColor(
                    R.color.menuButtonColor, null), scales[position % scales.size]))
            } else {
                b.card.setCardBackgroundColor(brightness(MobappiApplication.app.resources.getColor(
                    R.color.menuButtonColor), scales[position % scales.size]))
            }

            val urlImage = item.urlImage
            // A URL image takes priority; the built-in icons are used only when urlImage is null.
            if (urlImage != null) {
                b.icon.loadUrl(urlImage)
            }
            else if (item.module == "game") {
                b.icon.setImageResource(R.drawable.ic_game)
            }
            else if (item.module == "radio") {
                b.icon.setImageResource(R.drawable.ic_radio)
            }
            else {
                b.icon.invisible()
            }
            b.name.text = item.title
            // The badge is hidden before the request so a recycled holder does not show an old
            // count while waiting. With an empty sdid no request is made and the badge stays
            // hidden.
            if (item.module == "smodpushnotifications") {
                b.badge.gone()
                if (AirlaunchPrefs.sdid.isNotEmpty()) {
                    getNotificationCount(object : CountListener {
                        override fun onSuccess(count: Int) {
                            // The holder may show another menu item by now.
                            if (adapterPosition != position) return
                            // A zero or negative count hides the badge.
                            when {
                                count > 0 -> {
                                    b.badge.visible()
                                    b.badge.text = count.toString()
                                }
                                else -> b.badge.gone()
                            }
                        }
                    })
                }
            }
            else {
                b.badge.gone()
            }
            b.root.setOnClickListener { listener.onClick(item) }
        }
    }

    // Scales each color channel of c, capped at 255, with a fixed alpha of 224
    private fun brightness(c: Int, scale: Double): Int {
        val alpha = 224

        // Each channel is truncated by toInt: a channel of 240 becomes 276 with scale 1.15 and is
        // capped to 255, and becomes 204 with scale 0.85.
        val r = Math.min(255, (Color.red(c) * scale).toInt())
        val g = Math.min(255, (Color.green(c) * scale).toInt())
        val b = Math.min(255, (Color.blue(c) * scale).toInt())

        return Color.argb(alpha, r, g, b)
    }

    companion object {
        /**
         * Five factors are cycled by row position, so rows 0 and 5 share a tint.
         */
        val scales = doubleArrayOf(0.9, 1.1, 1.0, 1.15, 0.85)
    }
}
