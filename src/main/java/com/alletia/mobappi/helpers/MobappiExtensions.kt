/*
 * Adds an AlertDialog builder that uses the app's dialog style, and a haversine distance between
 * two coordinates.
 */
package com.alletia.mobappi.helpers

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.model.LatLng
import com.alletia.mobappi.R

// ** AlertDialog
fun Context.dialog() = AlertDialog.Builder(this, R.style.MobappiDialog)


// ** Location

const val EARTH_RADIUS: Double = 3958.75
/**
 * Multiplying the radius in miles by this factor gives a result in meters.
 */
const val METER_CONVERSION: Int = 1609

fun LatLng.distance(location: LatLng): Float{
    val latDif: Double = Math.toRadians(location.latitude - this.latitude)
    val lngDif: Double = Math.toRadians(location.longitude - this.longitude)
    val a: Double = Math.sin(latDif / 2) * Math.sin(latDif / 2) +
            Math.cos(Math.toRadians(this.latitude)) * Math.cos(Math.toRadians(location.latitude)) *
            Math.sin(lngDif / 2) * Math.sin(lngDif / 2)

    // For points one degree of latitude apart on the same meridian, c ≈ 0.017453, so the result is
    // 3958.75 × 0.017453 × 1609 ≈ 111,171 m.
    val c: Double = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))

    return (EARTH_RADIUS * c * METER_CONVERSION).toFloat()
}
