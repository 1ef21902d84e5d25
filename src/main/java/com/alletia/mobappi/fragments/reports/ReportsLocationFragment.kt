/*
 * Drives the location step of a report, either as a Google map on which the user picks a point or,
 * when the activity supplies a category URL, as an embedded web page in the same container. In map
 * mode a toggle reveals the map, a long press or the center button drops a single pin, and each
 * chosen point goes through saveAddress. saveAddress reports the coordinates to the host through
 * OnLocationUpdateListener and reverse-geocodes them into the subtitle. Fine-location permission
 * is requested on creation, and the flag it sets decides whether the fragment centers on the
 * device.
 */
package com.alletia.mobappi.fragments.reports

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.alletia.mobappi.R
import com.alletia.mobappi.activities.reports.ReportsActivity
import com.alletia.mobappi.objects.LocationFinder
import com.alletia.sbaseobjects.SWebViewFragment
import com.alletia.skotlinextensions.positive
import com.alletia.skotlinextensions.replaceFragment
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.onChecked
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.visible
import com.alletia.skotlinextensions.visibleIf
import kotlinx.android.synthetic.main.fragment_reports_fragment_location.*

class ReportsLocationFragment(pos: Int, tag: String) : ReportsFragment(pos, tag) {

	// Implemented by the host context; check carries whether the map toggle is on, and turning the
	// toggle off sends false with both coordinates null.
	interface OnLocationUpdateListener {
		fun onLocationUpdate(check: Boolean, lng: Double?, lat: Double?)
	}

	// Set in onAttach and cleared in onDetach, so callbacks that arrive while detached do not
	// reach the host.
	private var listener: OnLocationUpdateListener? = null

	// Becomes true only after a granted permission check or result, and gates every automatic
	// centering on the device location.
	private var locationGranted = false

	private val reportsActivity: ReportsActivity?
		get() = activity as? ReportsActivity

	// Created on first use in map mode only, so web-view mode never starts a map.
	private val mapFragment: SupportMapFragment by lazy {
		SupportMapFragment().apply {
			// googleMap is lateinit and assigned only in this callback. Code that touches it
			// checks first that the map is ready.
			getMapAsync { googleMap ->
				googleMap?.let {
					this@ReportsLocationFragment.googleMap = it
					// A long press replaces any previous pin and saves the pressed point as the
					// location.
					it.setOnMapLongClickListener { posicio ->
						showPin(posicio)
						saveAddress(posicio)
					}
				}
			}
		}
	}

	// Built lazily, only when a category URL is present.
	private val webViewFragment: SWebViewFragment by lazy {
		val config = SWebViewFragment.Config(reportsActivity?.mContext).apply {
			toolbarVisible = false
		}
		SWebViewFragment.newInstance(reportsActivity?.urlCategorySelected ?: "", config)
	}

	internal lateinit var googleMap: GoogleMap

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
														savedInstanceState: Bundle?): View? =
			inflater.inflate(R.layout.fragment_reports_fragment_location, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// Shown one-based: an order of 0 displays "1".
		stepNumber.text = (order + 1).toString()
		// An empty category URL shows the map picker; otherwise the category page is shown
		if (reportsActivity?.urlCategorySelected?.isEmpty() == true) {
			// Switching the toggle off also clears the location on the host side.
			showMap.onChecked { value ->
				showMap(value)
				if (!value) {
					listener?.onLocationUpdate(false, null, null)
				}
			}
			// The map starts hidden until the user turns the toggle on.
			showMap(false)
			childFragmentManager.replaceFragment(com.alletia.ajuntamentdebesalu.R.id.mapContainer, mapFragment)
			layerTypeBtn.onClick {
				// Cycles normal -> hybrid -> satellite -> normal
				if (::googleMap.isInitialized) when (googleMap.mapType) {
					GoogleMap.MAP_TYPE_NORMAL -> googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
					GoogleMap.MAP_TYPE_SATELLITE -> googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
					GoogleMap.MAP_TYPE_HYBRID -> googleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
				}
			}
			helpBtn.onClick {
				AlertDialog.Builder(mContext, R.style.MobappiDialog)
						.setMessage(R.string.localitzacio_help)
						.setTitle(R.string.localitzacio_help_title)
						.positive(R.string.ok)
						.show()
			}
			// Without the permission the buttons still work, but nothing centers automatically
			// until the result arrives.
			if (ActivityCompat.checkSelfPermission(context!!,
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationGranted = true
			} else {
				// Request code 25 is matched in onRequestPermissionsResult.
				requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
						25)
			}
			centerBtn.onClick {
				actionCenterUser()
			}
		} else {
			childFragmentManager.replaceFragment(com.alletia.ajuntamentdebesalu.R.id.mapContainer, webViewFragment)
			showWebview()
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
																					grantResults: IntArray) {
		// An empty grantResults means the request was interrupted; it is treated as not granted.
		if (requestCode == 25 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			locationGranted = true
			// Centers immediately only if the map is already showing, because an earlier
			// showMap(true) skipped centering without the permission.
			if (showMap.isChecked) {
				centerBtn.visible()
				actionCenterUser()
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)

		// Attaching to a context that does not implement the listener fails fast with an
		// exception.
		listener = if (context is OnLocationUpdateListener) {
			context
		} else {
			throw RuntimeException("$context must implement OnLocationUpdateListener")
		}
	}

	override fun onDetach() {
		super.onDetach()
		listener = null
	}

	// Shows or hides the map controls; the info block is shown only while the map is hidden.
	private fun showMap(isVisible: Boolean) {
		setInfoVisibility(!isVisible)
		if (isVisible) {
			if (address != null) {
				subtitle.text = address!!.getAddressLine(0)
			} else if (locationGranted) {
				// With no stored address, the device position is saved and geocoded without
				// placing a pin.
				LocationFinder.locationFinder.getLocation({ lat, lng, _ -> saveAddress(LatLng(lat, lng)) })
			}
			mapContainer.visible()
			layerTypeBtn.show()
			if (locationGranted && isVisible) {
				actionCenterUser()
				centerBtn.show()
			}
			helpBtn.show()
		} else {
			subtitle.text = getString(R.string.nova_incidencia_localizacion_subtitle)
			// Clears the stored address, so reopening the map looks up a location again.
			address = null
			mapContainer.gone()
			layerTypeBtn.hide()
			centerBtn.hide()
			helpBtn.hide()
		}
	}

	// Web-view mode hides the toggle and all map buttons and keeps only the container visible.
	private fun showWebview() {
		showMap.visibility = View.GONE
		setInfoVisibility(false)
		mapContainer.visible()
		layerTypeBtn.hide()
		centerBtn.hide()
		helpBtn.hide()
	}

	private fun setInfoVisibility(isVisible: Boolean) {
		titleLocationInfo.visibleIf(isVisible)
		imageLocationInfo.visibleIf(isVisible)
		descLocationInfo.visibleIf(isVisible)
	}

	private fun initFragmentMapa() {
		val fm = childFragmentManager
	}

	// Fetches the device position, pins it and saves it the same way a long press does.
	private fun actionCenterUser() {
		LocationFinder.locationFinder.getLocation({ lat, lng, _ ->
			val posicio = LatLng(lat, lng)
			showPin(posicio)
			saveAddress(posicio)
		})
	}

	// The listener receives longitude before latitude, matching the order of the interface
	// parameters.
	internal fun saveAddress(position: LatLng) {
		if (listener != null) {
			// Falls back to false when the toggle view is not available.
			listener!!.onLocationUpdate(showMap?.isChecked ?: false,
					position.longitude, position.latitude)
		}
		// The lookup is asynchronous; the subtitle is updated only if the view still exists when
		// the result arrives.
		LocationFinder.locationFinder.addressLookup(position, {
			address = it
			subtitle?.let {
				it.text = address!!.getAddressLine(0)
			}
		})
	}

	// Last reverse-geocoded address; it is reused by showMap(true) and reset by showMap(false).
	private var address: Address? = null

	// Does nothing for a null position or before the map is ready.
	internal fun showPin(posicio: LatLng?) {
		if (posicio != null && ::googleMap.isInitialized) {
			// Clearing first keeps at most one marker on the map.
			googleMap.clear()
			googleMap.addMarker(
					MarkerOptions()
							.position(posicio)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.smodreports_pin_alt))
							.draggable(true)
			)
			// Zoom level 18 frames the pin at close street level.
			val camera = CameraPosition.Builder()
					.target(posicio)
					.zoom(18.0f)
					.build()
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera))
		}
	}

}
