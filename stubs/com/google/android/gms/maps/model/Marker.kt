// Stand-in for the Google Maps SDK's markers: MarkerOptions, the Marker a GoogleMap keeps, and
// the icons (BitmapDescriptor from a bitmap or a drawable resource; null bitmap = default pin).
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap?, val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap?) = BitmapDescriptor(image, 0)

    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(null, resourceId)
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set
    var icon: BitmapDescriptor? = null
        private set
    var isDraggable = false
        private set

    fun position(latLng: LatLng) = apply { position = latLng }

    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }

    fun draggable(draggable: Boolean) = apply { isDraggable = draggable }
}

class Marker internal constructor(val id: String, val position: LatLng, icon: BitmapDescriptor?, val isDraggable: Boolean) {
    private var iconValue = icon
    val icon get() = iconValue
    /** Set when GoogleMap.clear() took the marker off the map. */
    var removed = false
        internal set

    /** As with the SDK, a marker taken off the map refuses a new icon. */
    fun setIcon(descriptor: BitmapDescriptor?) {
        require(!removed) { "The marker was removed from the map" }
        iconValue = descriptor
    }
}
