package com.alletia.mobappi.objects

import android.app.Activity
import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.alletia.sbaseobjects.objects.SFragmentActivity
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

/**
 * App-wide location finder. The library's LocationFinder works for one screen, so one is kept for
 * the screen in front (MobappiApplication registers this for the activity callbacks).
 */
class LocationFinder private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {
        val locationFinder by lazy { LocationFinder() }
    }

    private var finder: com.alletia.sbaseobjects.tools.LocationFinder? = null

    fun getLocation(onReceived: (lat: Double, lng: Double, acc: Float) -> Unit) {
        finder?.getLocation(onReceived = onReceived)
    }

    /**
     * Geocoder blocks, so the lookup runs on its own thread; the address, when one is found,
     * comes back on the main thread.
     */
    fun addressLookup(position: LatLng, onResult: (address: Address?) -> Unit) {
        Thread {
            val address = try {
                Geocoder(MobappiApplication.app, Locale.getDefault())
                        .getFromLocation(position.latitude, position.longitude, 1)?.firstOrNull()
            } catch (e: Exception) {
                null
            }
            if (address != null) Handler(Looper.getMainLooper()).post { onResult(address) }
        }.start()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = onActivityResumed(activity)

    override fun onActivityResumed(activity: Activity) {
        if (activity is SFragmentActivity && finder?.activity != activity) {
            finder?.stop()
            finder = com.alletia.sbaseobjects.tools.LocationFinder(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (finder?.activity == activity) {
            finder?.stop()
            finder = null
        }
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
