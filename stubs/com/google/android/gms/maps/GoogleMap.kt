// Stand-in for the Google Maps SDK's GoogleMap: keeps the markers, camera, map type, UI settings
// and the listeners the app sets (public, so a run or test can trigger them). It draws nothing.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {
    val markers = mutableListOf<Marker>()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
    var mapType = MAP_TYPE_NORMAL
    val uiSettings = UiSettings()
    var onMarkerClickListener: OnMarkerClickListener? = null
        private set
    var onMapLongClickListener: OnMapLongClickListener? = null
        private set
    var onCameraMoveStartedListener: OnCameraMoveStartedListener? = null
        private set
    private var nextMarkerId = 0

    fun addMarker(options: MarkerOptions): Marker =
        Marker("m${nextMarkerId++}", options.position, options.icon, options.isDraggable).also { markers.add(it) }

    fun clear() {
        markers.forEach { it.removed = true }
        markers.clear()
    }

    fun moveCamera(update: CameraUpdate) = applyCamera(update)

    /**
     * Unlike the SDK, which moves the camera over time, this stub applies the update at once, the
     * same as moveCamera.
     */
    fun animateCamera(update: CameraUpdate) = applyCamera(update)

    private fun applyCamera(update: CameraUpdate) {
        onCameraMoveStartedListener?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        cameraPosition = update.apply(cameraPosition)
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { onMarkerClickListener = listener }

    fun setOnMapLongClickListener(listener: OnMapLongClickListener?) { onMapLongClickListener = listener }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) { onCameraMoveStartedListener = listener }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng)
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_HYBRID = 4
    }
}

class UiSettings internal constructor() {
    var allGesturesEnabled = true
        private set

    fun setAllGesturesEnabled(enabled: Boolean) { allGesturesEnabled = enabled }
}
