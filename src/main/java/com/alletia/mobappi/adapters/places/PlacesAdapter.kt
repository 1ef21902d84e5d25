/*
 * Lists places in a RecyclerView, each row showing title, city, address and, once a user location
 * is known, the distance to it, plus buttons for mail, phone, web and map location. Taps are
 * passed out through the five constructor callbacks rather than handled here. New lists go through
 * the items setter, which diffs by id and by the displayed fields. The user location lives outside
 * that diff, so setting it rebinds all rows.
 */
package com.alletia.mobappi.adapters.places

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.RowPlaceDetailBinding
import com.alletia.mobappi.datamanager.model.PlaceDetailResponse
import com.alletia.mobappi.objects.distance
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.visible

class PlacesAdapter(
    private val onItemClick: (PlaceDetailResponse) -> Unit,
    private val onMailClick: (String) -> Unit,
    private val onPhoneClick: (String) -> Unit,
    private val onLocationClick: (Double, Double) -> Unit,
    private val onWebclick: (String) -> Unit
) : RecyclerView.Adapter<PlacesAdapter.ViewHolder>() {

    interface PlaceDetailResponseListener {
        fun onClick(item: PlaceDetailResponse)
    }

    private val mItems: MutableList<PlaceDetailResponse> = mutableListOf()

    var userLocation: LatLng? = null
        set(value) {
            field = value
            // Distance is not part of the diff, so every row is rebound to recompute it for the
            // new location.
            notifyDataSetChanged()
        }
    var items: List<PlaceDetailResponse>
        get() = mItems
        set(items) {
            // Computed before mItems is cleared, since the callback's old list is mItems itself.
            val result = DiffUtil.calculateDiff(
                PlaceDetailResponseDiffCallback(
                    this.mItems,
                    items
                )
            )
            this.mItems.clear()
            this.mItems.addAll(items)
            result.dispatchUpdatesTo(this)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DataBindingUtil.inflate<RowPlaceDetailBinding>(
            LayoutInflater.from(parent.context),
            R.layout.row_place_detail, parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }


    override fun getItemCount(): Int {
        return items.size
    }

    private fun getItem(position: Int): PlaceDetailResponse {
        return items[position]
    }

    inner class PlaceDetailResponseDiffCallback(
        private val oldList: List<PlaceDetailResponse>,
        private val newList: List<PlaceDetailResponse>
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

        /**
         * Everything the row shows or its buttons open is compared.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].strTitle == newList[newItemPosition].strTitle &&
                    oldList[oldItemPosition].strUrl == newList[newItemPosition].strUrl &&
                    oldList[oldItemPosition].strAddress == newList[newItemPosition].strAddress &&
                    oldList[oldItemPosition].strCity == newList[newItemPosition].strCity &&
                    oldList[oldItemPosition].strCP == newList[newItemPosition].strCP &&
                    oldList[oldItemPosition].lat == newList[newItemPosition].lat &&
                    oldList[oldItemPosition].lon == newList[newItemPosition].lon &&
                    oldList[oldItemPosition].arrayMail == newList[newItemPosition].arrayMail &&
                    oldList[oldItemPosition].arrayPhone == newList[newItemPosition].arrayPhone
        }
    }

    inner class ViewHolder(val b: RowPlaceDetailBinding) : RecyclerView.ViewHolder(b.root) {

        fun bind(item: PlaceDetailResponse) {
            val itemLat = LatLng(item.lat, item.lon)

            b.title.text = item.strTitle
            b.city.text = item.strCity
            b.address.text = item.strAddress

            // A local copy is needed because a var with a custom setter cannot be smart cast after
            // the null check.
            val user = userLocation
            if (user != null) {

                // The result of distance is divided by 1000 and formatted with two decimals in the
                // default locale, so 1234.5 becomes "1.23 Km", or "1,23 Km" where a comma is the
                // decimal separator.
                b.distance.text = String.format("%.2f Km", itemLat.distance(user) / 1000)

            }

            // Only the first mail entry is used. Both branches set visibility because holders are
            // reused, and a row without mail must hide a button that a previous item showed.
            if (item.arrayMail.isNotEmpty()) {
                b.mail.visible()
                b.mail.onClick { onMailClick(item.arrayMail[0].strMail) }
            } else {
                b.mail.gone()
            }

            // Same rule as mail: only the first number is used, and the button is hidden when the
            // list is empty.
            if (item.arrayPhone.isNotEmpty()) {
                b.phone.visible()
                b.phone.onClick { onPhoneClick(item.arrayPhone[0].strPhone) }
            } else {
                b.phone.gone()
            }
            // An empty URL hides the web button; the URL's form is not checked beyond that.
            if (item.strUrl.isNotEmpty()) {
                b.web.visible()
                b.web.onClick { onWebclick(item.strUrl) }
            } else {
                b.web.gone()
            }


            // The location button has no empty case and its visibility is never changed here; it
            // passes the raw coordinates.
            b.location.onClick {
                onLocationClick(item.lat, item.lon)
            }

            b.root.onClick {
                onItemClick(item)
            }
        }

    }
}
