/*
 * Shows a module's places as markers on a Google map, with a list view, a category filter and a
 * detail panel. Loading runs as a chain: onCreate reads the module id and calls getConfig, whose
 * pin download sets defaultMarkerIcon and then calls getCategories. Posting liveCategories
 * downloads each category's pin and fetches its places into placesList. Each post of livePlaces
 * redraws the markers and fetches any detail not yet in downloadedDetails. mapPlaceMarker ties
 * each drawn marker's id to its detail and feeds both the marker tap handler and the adapter's
 * items.
 */
package com.alletia.mobappi.activities.places

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.places.PlacesAdapter
import com.alletia.mobappi.datamanager.getPlaceDetail
import com.alletia.mobappi.datamanager.getPlacesCategories
import com.alletia.mobappi.datamanager.getPlacesConfig
import com.alletia.mobappi.datamanager.getPlacesList
import com.alletia.mobappi.datamanager.model.PlaceDetailResponse
import com.alletia.mobappi.datamanager.model.PlaceListItem
import com.alletia.mobappi.datamanager.model.PlacesCategory
import com.alletia.mobappi.objects.LocationFinder
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.sbaseobjects.objects.SFragmentActivity
import com.alletia.skotlinextensions.animateSetChanges
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.invisible
import com.alletia.skotlinextensions.isGone
import com.alletia.skotlinextensions.neutral
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.positive
import com.alletia.skotlinextensions.toast
import com.alletia.skotlinextensions.visible

import kotlinx.android.synthetic.main.activity_map.*
import kotlinx.android.synthetic.main.activity_map.view.*
import android.content.Context

/**
 * Expects the module id under KEY_MODULE. Without extras, getConfig is never called and the map
 * stays empty apart from what centerUser adds.
 */
class MapActivity : MobappiActivity() {
    companion object {
        const val KEY_MODULE = "module"
        const val KEY_TITLE = "title"
        /**
         * Zoom used when the camera centres on one spot: a place picked in the list, or the user
         * in centerUser.
         */
        const val DEFAULT_ZOOM = 15f
    }

    /**
     * Changed only by the callers of showLocationList and hideLocationList (the toggle item, back
     * press and list selection). Those two methods only change views, so each caller must set this
     * flag itself.
     */
    var locationListVisible = false
    var googleMap: GoogleMap? = null
    /**
     * Module id passed to every datamanager call. getInt gives 0 when the extra is missing.
     */
    var module: Int = 0
    var dialogCategories: AlertDialog? = null
    /**
     * Assigned in getConfig's Glide callbacks before getCategories runs, so the category observer
     * and the marker tap handler find it set.
     */
    lateinit var defaultMarkerIcon: Bitmap
    /**
     * Marker currently drawn with the default pin as highlight, paired with the category icon it
     * had before. restoreSelectedIcon puts that icon back.
     */
    var selectedMarker: Pair<Marker, Bitmap>? = null
    private var toggleListMenuItem: MenuItem? = null
    /**
     * Height of the action bar in pixels, read from the theme and used as the info panel's bottom
     * margin. It is -1 when the attribute isn't resolved.
     */
    private var actionBarSize = 0

    /**
     * Built on first use in onCreate. The five lambdas handle, in order, picking a row, its mail,
     * phone, coordinates and web link.
     */
    val mAdapter by lazy {
        PlacesAdapter({ selectedPlace ->
            googleMap?.run {

                // Closes the list and lowers the flag together, as back press does.
                hideLocationList()
                locationListVisible = false

                animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(LatLng(selectedPlace.lat, selectedPlace.lon))//Map Center
                            .zoom(DEFAULT_ZOOM)
                            .build()
                    )
                )
                // Gives the last tapped marker its category icon back, since the camera now moves
                // to a place picked from the list.
                restoreSelectedIcon()
            }
        }, {
            sendMailTo(it)
        }, {
            dialPhone(it)
        }, { latitude, longitude ->
            openCoordinates(latitude, longitude)
        }, {
            openWeb(it)
        })
    }

    fun openCoordinates(lat: Double, lon: Double) {
        // Builds a geo URI that queries the pair. For example, 45.46 and 9.19 give
        // "geo:0,0?q=45.46,9.19". A comma in the number text is swapped for a dot so it can't
        // split the pair.
        val format = String.format(
            "geo:0,0?q=%s,%s",
            lat.toString().replace(",", "."),
            lon.toString().replace(",", ".")
        )

        val gmmIntentUri = Uri.parse(format)
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Only the Google Maps app may receive this intent.
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
    }

    fun sendMailTo(mail: String) {
        // A mailto URI with ACTION_SENDTO limits the choice to mail apps. When none is installed,
        // the catch shows a toast instead of crashing.
        val mailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:$mail")
        }
        try {
            mContext.startActivity(mailIntent)
        } catch (e: ActivityNotFoundException) {
            mContext.toast(getString(R.string.intent_app_not_found))
        }
    }

    fun dialPhone(phone: String) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phone")
        try {
            mContext.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            mContext.toast(getString(R.string.intent_app_not_found))
        }

    }

    /**
     * Gives the highlighted marker its own icon back. The marker may already be gone after
     * livePlaces redrew the map, and then setIcon throws.
     */
    private fun restoreSelectedIcon() {
        try {
            selectedMarker?.apply { first?.setIcon(BitmapDescriptorFactory.fromBitmap(second)) }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    fun openWeb(url: String) {
        try {
            // The url is passed as given. If no installed app handles it, the toast below is
            // shown.
            mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            mContext.toast(getString(R.string.intent_app_not_found))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        // The TypedArray must be recycled after reading, so the size is kept in a local and
        // returned from the with block.
        actionBarSize = with(obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))) {
            val sizeBar = getDimensionPixelSize(0, -1)
            recycle()
            sizeBar
        }

        // The bar title comes from KEY_TITLE, falling back to the default string resource.
        title = intent?.extras?.getString(KEY_TITLE) ?: getString(R.string.map_activity_title)

        list.adapter = mAdapter

        // Only hands the user's position to the adapter. If permission is refused, userLocation is
        // never set.
        askForPermissions(Manifest.permission.ACCESS_FINE_LOCATION, object :
            SFragmentActivity.SimplePermissionListener {
            override fun onPermissionsGranted() {
                LocationFinder.locationFinder.getLocation { lat, lon, _->
                    mAdapter.userLocation = LatLng(lat, lon)
                }
            }
        })

        initActionBar()

        (supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync {

            // Map work waits for this callback. The livePlaces observer ignores posts while
            // googleMap is still null, and such a post is drawn only when livePlaces is set again.
            googleMap = it
            // Markers not in mapPlaceMarker, such as the one centerUser adds, make the chain yield
            // null. Returning false then lets the map apply its default marker behaviour.
            it.setOnMarkerClickListener {
                mapPlaceMarker[it.id]?.let {
                    // A failure restoring the previous marker's icon must not stop the new selection.
                    restoreSelectedIcon()
                    // Inside let, it is the detail. Returning it passes the detail to run, where
                    // it again means the tapped marker.
                    it
                }?.run {
                    it.setIcon(BitmapDescriptorFactory.fromBitmap(defaultMarkerIcon))
                    // Keeps the tapped marker with the icon it should get back when another marker
                    // is tapped, the panel hides or a list row is picked.
                    selectedMarker =
                        Pair(
                            it,
                            // A category icon not downloaded (yet) gives back the default pin.
                            mapCategoryIcon[catId] ?: defaultMarkerIcon
                        )
                    bindInfoLayout(this)
                    googleMap?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
                    if (infoContainer.isGone) {
                        showInfoContainer()
                    }
                    // true consumes the tap, so the map's own info window and camera move don't
                    // run.
                    true
                } ?: false
            }
            // Only user gestures hide the panel. Camera moves started here, as on a marker tap,
            // leave it open.
            it.setOnCameraMoveStartedListener {
                if (it == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    hideInfoContainer()
                }
            }
        }

        // Without extras, neither module nor loading is set up.
        intent?.apply {
            extras?.apply {
                module = getInt(KEY_MODULE)
                getConfig()
            }
        }

        livePlaces.observe(this, Observer {
            if (it != null && googleMap != null) {
                // clear also removes centerUser's marker and makes every old marker id stale,
                // hence mapPlaceMarker is emptied too.
                googleMap!!.clear()
                mapPlaceMarker.clear()
                val boundsBuilder = LatLngBounds.Builder()
                it.forEach { place ->
                    MarkerOptions()
                        .position(LatLng(place.lat, place.lon))
                        .icon(BitmapDescriptorFactory.fromBitmap(mapCategoryIcon[place.catid]))
                        .apply markerOptions@{
                            boundsBuilder.include(this.position)
                            // A detail fetched in an earlier redraw is reused, so its marker is
                            // added at once with no request. The cached detail keeps the catId it
                            // got when first fetched.
                            downloadedDetails.find { it.id == place.id }?.apply {
                                mapPlaceMarker[googleMap!!.addMarker(this@markerOptions).id] =
                                    this
                            } ?: kotlin.run {
                                // Otherwise the marker is added only once its detail arrives, so
                                // every marker in mapPlaceMarker has a detail to bind on tap.
                                getPlaceDetail(module, place.id) { isException, _, data ->
                                    // A reply to an earlier redraw is dropped, and an earlier redraw
                                    // may have asked for the same place already.
                                    if (!isException && data != null && it === livePlaces.value && downloadedDetails.none { it.id == place.id })
                                        // The copy carries the list item's category id, which the
                                        // marker tap uses to look up the icon to restore.
                                        data.copy(
                                            catId = place.catid
                                        ).also {
                                            try {
                                                // this is still the MarkerOptions built above. The
                                                // catch keeps one failed addition from breaking the
                                                // callback.
                                                mapPlaceMarker[googleMap!!.addMarker(this)?.id!!] =
                                                    it
                                                downloadedDetails.add(it)
                                                // The list grows with each detail that arrives.
                                                mAdapter.items = mapPlaceMarker.values.toList()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                }
                            }
                        }
                }
                // The list shows the places drawn so far; fetched details add theirs as they come.
                mAdapter.items = mapPlaceMarker.values.toList()

                // LatLngBounds.Builder.build throws when no point was included, so an empty list,
                // such as a category with no places, leaves the camera where it is. Otherwise all
                // places are fitted with 64 dp padding.
                if (it.isNotEmpty()) {
                    googleMap?.animateCamera(
                        CameraUpdateFactory.newLatLngBounds(
                            boundsBuilder.build(),
                            dpToPx(64)
                        )
                    )
                }
            }
        })

        // Each categories post rebuilds the filter dialog and starts the per-category downloads.
        liveCategories.observe(this, Observer {
            it?.let {
                mapCategoryIcon.clear()
                // Option 0 shows all places and option n is category n-1. For example, with
                // categories of ids 7 and 9, choosing option 2 reads index 1 and keeps only places
                // whose catid is 9.
                val options = mutableListOf(getString(R.string.event_all)).apply {
                    addAll(it.map { it.strTitle })
                }.toTypedArray()
                dialogCategories = AlertDialog.Builder(this)
                    .setItems(options) { _, which ->
                        if (which > 0) {
                            // filter returns a new list, so detail replies pending for the
                            // previous redraw no longer match livePlaces.value and are dropped.
                            liveCategories.value?.get(which - 1)?.id?.let { catid ->
                                livePlaces.value =
                                    placesList.filter { it.catid == catid }
                            }
                        } else {
                            livePlaces.value = placesList
                        }
                    }
                    .create()

                // A category's pin download runs beside its places request and may finish after
                // its places are drawn.
                it.forEach { category ->
                    downloadAndSaveIconCategory(category.id, category.strUrlPinImg)
                    // Each successful reply appends its places and re-posts the growing list, so
                    // the map redraws once per category.
                    getPlacesList(module, category.id) { isException, strMsg, list ->
                        if (isException) {
                            AlertDialog.Builder(mContext)
                                .setMessage(strMsg)
                                .positive(R.string.ok)
                                .show()
                        } else {

                                placesList.addAll(list)
                                livePlaces.value =
                                    placesList
                        }

                    }
                }
            }
        })


        // Cycles normal -> hybrid -> satellite -> normal
        layerTypeBtn.onClick {
            googleMap?.run {
                // Any other type, such as terrain, goes back to normal.
                mapType = when (mapType) {
                    GoogleMap.MAP_TYPE_NORMAL -> GoogleMap.MAP_TYPE_HYBRID

                    GoogleMap.MAP_TYPE_HYBRID -> GoogleMap.MAP_TYPE_SATELLITE

                    GoogleMap.MAP_TYPE_SATELLITE -> GoogleMap.MAP_TYPE_NORMAL

                    else -> GoogleMap.MAP_TYPE_NORMAL
                }
            }
        }

        categoriesBtn.onClick {
            dialogCategories?.show()
        }

        centerBtn.onClick {
            centerUser()
        }
    }

    /**
     * Kept across redraws, so switching categories doesn't fetch a place's detail again.
     */
    private val downloadedDetails = mutableListOf<PlaceDetailResponse>()
    /**
     * Places of every category in arrival order. The category dialog filters this list.
     */
    private val placesList = mutableListOf<PlaceListItem>()

    /**
     * Listeners are set anew on each bind, so they act on the last tapped place. Only the first
     * mail and first phone are offered, and a button is hidden when its data is empty.
     */
    fun bindInfoLayout(selectedPlace: PlaceDetailResponse) {
        infoLayout.apply {
            title.text = selectedPlace.strTitle
            city.text = selectedPlace.strCity
            address.text = selectedPlace.strAddress

            location.onClick {
                openCoordinates(selectedPlace.lat, selectedPlace.lon)
            }

            if (selectedPlace.arrayMail.isNotEmpty()) {
                mail.visible()

                mail.onClick {
                    sendMailTo(selectedPlace.arrayMail[0].strMail)
                }

            } else {
                mail.gone()
            }

            if (selectedPlace.arrayPhone.isNotEmpty()) {
                phone.visible()

                phone.onClick {
                    dialPhone(selectedPlace.arrayPhone[0].strPhone)
                }

            } else {
                phone.gone()
            }

            if (selectedPlace.strUrl.isNotEmpty()) {
                web.visible()

                web.onClick {
                    openWeb(selectedPlace.strUrl)

                }

            } else {
                web.gone()
            }

        }
    }

    /**
     * Brings the panel up to rest above the bottom edge and stacks categoriesBtn on top of it.
     */
    fun showInfoContainer() {

        constraint.animateSetChanges {
            // The top link is cleared first. With both top and bottom links set, the panel would
            // sit between them instead of on the bottom.
            clear(infoContainer?.id!!, ConstraintSet.TOP)
            connect(
                infoContainer?.id!!,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM,
                actionBarSize
            )


            connect(
                categoriesBtn?.id!!,
                ConstraintSet.BOTTOM,
                infoContainer?.id!!,
                ConstraintSet.TOP,
                dpToPx(0)
            )
            setMargin(categoriesBtn?.id!!, ConstraintSet.END, dpToPx(16))
            // With START cleared, only the end link remains, so the button moves to the end edge
            // with its 16 dp margin.
            clear(categoriesBtn?.id!!, ConstraintSet.START)

            setVisibility(infoContainer?.id!!, View.VISIBLE)
        }
    }

    /**
     * Reverses showInfoContainer. The panel's top is tied to the parent's bottom so it slides out
     * below, and categoriesBtn returns to the start side, 72 dp up. Only after the animation ends
     * is the panel gone and the highlighted marker restored.
     */
    fun hideInfoContainer() {
        constraint.animateSetChanges(doOnEnd = {
            infoContainer?.gone()
            restoreSelectedIcon()
        }, constraintSet = {
            clear(infoContainer?.id!!, ConstraintSet.BOTTOM)
            connect(infoContainer?.id!!, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            connect(categoriesBtn?.id!!, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, dpToPx(72))
            connect(categoriesBtn?.id!!, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        })
    }

    /**
     * Created in init, before onCreate registers its observers. Only this class writes it.
     */
    lateinit var liveCategories: MutableLiveData<List<PlacesCategory>?>
        private set

    lateinit var livePlaces: MutableLiveData<List<PlaceListItem>?>
        private set

    init {
        liveCategories = MutableLiveData()
        livePlaces = MutableLiveData()
    }

    /**
     * Called only after defaultMarkerIcon is set. Success shows the content and posts the
     * categories; failure shows the message, with no retry.
     */
    fun getCategories() {
        getPlacesCategories(module) { isException, strMsg, list ->
            if (isException) {
                AlertDialog.Builder(this)
                    .setMessage(strMsg)
                    .positive(R.string.ok)
                    .show()
            } else {
                groupContent?.visible()
                loading?.gone()
                liveCategories.value = list
            }
        }

    }

    /**
     * Pin per category id. An entry appears when its download finishes, and the categories
     * observer empties the map before refilling it.
     */
    var mapCategoryIcon = mutableMapOf<Int, Bitmap>()
    /**
     * Detail per marker id for the markers currently drawn. It is cleared on each redraw and read
     * by the tap handler and the adapter.
     */
    var mapPlaceMarker = mutableMapOf<String, PlaceDetailResponse>()

    /**
     * Shows the loading view, fetches the module config and downloads its pin. On error, the
     * dialog's retry runs the whole step again.
     */
    private fun getConfig() {
        loading?.visible()
        groupContent?.gone()

        getPlacesConfig(module) { isException, strMsg, placesConfig ->
            if (isException) {
                AlertDialog.Builder(this)
                    .setMessage(strMsg)
                    .positive(R.string.ok)
                    .neutral(R.string.retry) { getConfig() }
                    .show()
            } else {

                placesConfig?.strUrlPinImg.let {
                    Glide.with(mContext)
                        .asBitmap()
                        .load(it)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }

                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                defaultMarkerIcon = resource
                                // Categories load only once a default pin exists, since both the
                                // observer and downloadAndSaveIconCategory read it.
                                getCategories()
                            }

                            // Without the configured pin (none given, or its download failed) the
                            // app's own pin stands in, so the categories still load.
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                defaultMarkerIcon = BitmapFactory.decodeResource(resources, R.drawable.smodreports_pin_alt)
                                getCategories()
                            }

                        })

                }

            }
        }
    }

    /**
     * An empty url stores defaultMarkerIcon at once, so this must run after that icon is set. A
     * failed download leaves no entry for catid.
     */
    fun downloadAndSaveIconCategory(catid: Int, url: String) {
        if (url.isEmpty()) {
            mapCategoryIcon[catid] = defaultMarkerIcon
        } else {
            Glide.with(this)
                .asBitmap()
                .load(url)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        mapCategoryIcon[catid] = resource
                    }

                })
        }
    }

    /**
     * Each call adds another user marker. It stays until the next livePlaces redraw clears the
     * map, and it has no entry in mapPlaceMarker.
     */
    private fun centerUser() {
        askForPermissions(Manifest.permission.ACCESS_FINE_LOCATION, object :
            SFragmentActivity.SimplePermissionListener {
            override fun onPermissionsGranted() {
                LocationFinder.locationFinder.getLocation { lat, lon, _->
                    val position = CameraPosition.Builder()
                        .target(LatLng(lat, lon))
                        .zoom(DEFAULT_ZOOM)
                        .build()
                    googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position))
                    val options = MarkerOptions().position(LatLng(lat, lon))
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.smodreports_pin_alt))
                    googleMap?.addMarker(options)
                }

            }
        })
    }

    /**
     * Hides the map controls at once and animates the list and blur in. The flag is left to the
     * caller.
     */
    private fun showLocationList() {
        toggleListMenuItem?.setIcon(R.drawable.ic_map)
        centerBtn?.invisible()
        layerTypeBtn?.invisible()
        infoContainer?.gone()
        categoriesBtn?.gone()

        constraint.animateSetChanges {
            setVisibility(list.id, View.VISIBLE)
            setVisibility(blurView.id, View.VISIBLE)
        }
    }

    fun hideLocationList() {
        toggleListMenuItem?.setIcon(R.drawable.ic_view_list)
        // The map buttons come back only after the list's hide animation ends.
        constraint.animateSetChanges(doOnEnd = {
            centerBtn.show()
            centerBtn?.visible()
            layerTypeBtn?.visible()
            layerTypeBtn.show()
            categoriesBtn?.visible()
        }, constraintSet = {
            setVisibility(list.id, View.GONE)
            setVisibility(blurView.id, View.GONE)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_places, menu)
        // Kept so showLocationList and hideLocationList can switch the toggle icon between map and
        // list.
        toggleListMenuItem = menu?.findItem(R.id.toggle_view)

        return true
    }


    override fun onBackPressed() {
        // Back first closes an open list and only then leaves the activity.
        if (locationListVisible) {
            hideLocationList()
            locationListVisible = false
        } else super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            // Up acts like back, so it also closes the list first.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.toggle_view -> {
                if (!locationListVisible) {
                    showLocationList()
                } else {
                    hideLocationList()
                }
                locationListVisible = !locationListVisible
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun initActionBar() {
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Context.getColor needs API 23; older versions use the Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    getColor(R.color.colorPrimaryDark)
                )
            )
        } else {
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    resources.getColor(R.color.colorPrimaryDark)
                )
            )
        }
    }

}

/**
 * Starts MapActivity with the two extras onCreate reads: the module id and the bar title.
 */
fun Context.openPlacesActivity(moduleId : Int, title : String) {
    val intent = Intent(this, MapActivity::class.java)
    intent.putExtra(MapActivity.KEY_MODULE, moduleId)
    intent.putExtra(MapActivity.KEY_TITLE, title)
    startActivity(intent)
}
