/*
 * Gets the device position for a fragment activity. getLocation allows one request per minute,
 * checks that GPS is on, asks for fine-location permission, then reports the last known fix and
 * subscribes to updates. Each fix reaches onReceived as latitude, longitude and accuracy.
 * getLocation calls stop before subscribing, which removes any earlier stored listener.
 */
package com.alletia.sbaseobjects.tools

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import com.alletia.sbaseobjects.objects.SFragmentActivity
import com.alletia.skotlinextensions.dlog

class LocationFinder(val activity: SFragmentActivity) {

    /**
     * Time of the last accepted getLocation call in epoch milliseconds; the starting value of 0
     * lets the first call through.
     */
    private var lastRequest = 0L

    private val manager by lazy {
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private var locationListener: LocationListener? = null

    /**
     * The listener is captured before the field is cleared, so removal still targets it even after
     * the field is set to null.
     */
    fun stop() {
        locationListener?.let {
            activity.askForPermissions(ACCESS_FINE_LOCATION, object : SFragmentActivity.SimplePermissionListener {
                override fun onPermissionsGranted() {
                    manager.removeUpdates(it)
                }
            })
            locationListener = null
        }
    }

    private fun getListener(onReceived: (lat: Double, lng: Double, acc: Float) -> Unit): LocationListener {
        val l = object : LocationListener {
            override fun onLocationChanged(location: Location?) {
                location?.let {
                    onReceived(it.latitude, it.longitude, it.accuracy)
                }
            }

            override fun onProviderDisabled(provider: String?) {}
            override fun onProviderEnabled(provider: String?) {}

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                dlog("Status changed: provider[$provider] status[$status]", this@LocationFinder::class.java.simpleName)
            }
        }

        locationListener = l //asign listener so we can unsubscribe

        return l
    }

    @SuppressLint("MissingPermission")
    fun getLocation(
        onGpsDisabled: () -> Unit = { openGpsSettings() },
        onReceived: (lat: Double, lng: Double, acc: Float) -> Unit
    ): Boolean {
        //Requests repeated within a minute of the last one are ignored
        if (System.currentTimeMillis() - lastRequest < 60000) {
            dlog("GetLocation ignored", this::class.java.simpleName)
            return false
        }

        // The time is stored before the GPS check, so a call that fails because GPS is off still
        // blocks retries for a minute. For example, after an accepted call at 0 ms, a call at
        // 30000 ms returns false and one at 60000 ms goes ahead.
        lastRequest = System.currentTimeMillis()
        dlog("GetLocation received", this::class.java.simpleName)
        stop()

        if (!isGPSEnabled(activity)) {
            dlog("GPS Disabled", this::class.java.simpleName)
            // By default this opens the system location settings screen.
            onGpsDisabled()
            return false
        }

        dlog("Asking for permission", this::class.java.simpleName)
        activity.askForPermissions(ACCESS_FINE_LOCATION, object : SFragmentActivity.SimplePermissionListener {
            override fun onPermissionsGranted() {
                // Picks a provider from an empty Criteria, and disabled providers can be chosen
                // because enabledOnly is false.
                val provider = manager.getBestProvider(Criteria(), false)
                //Initial shot
                val bestLastLocation = manager.getLastKnownLocation(provider)
                bestLastLocation?.let {
                    onReceived(it.latitude, it.longitude, it.accuracy)
                }
                //Update
                manager.requestLocationUpdates(provider, 320, 1f, getListener(onReceived))
            }
        })
        // True only means the request started; fixes arrive later through onReceived, and only if
        // permission is granted.
        return true
    }

    fun openGpsSettings() {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
