/*
 * Computes the great-circle distance between two coordinates with the haversine formula, the same
 * way as the helpers package does. The radius is in miles and is scaled by 1609, so the Float
 * result is in meters and identical points give 0.
 */
package com.alletia.mobappi.objects

import com.google.android.gms.maps.model.LatLng

// ** Location

const val EARTH_RADIUS: Double = 3958.75
const val METER_CONVERSION: Int = 1609

fun LatLng.distance(location: LatLng): Float{
    val latDif: Double = Math.toRadians(location.latitude - this.latitude)
    val lngDif: Double = Math.toRadians(location.longitude - this.longitude)
    val a: Double = Math.sin(latDif / 2) * Math.sin(latDif / 2) +
            Math.cos(Math.toRadians(this.latitude)) * Math.cos(Math.toRadians(location.latitude)) *
            Math.sin(lngDif / 2) * Math.sin(lngDif / 2)

    val c: Double = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))

    return (EARTH_RADIUS * c * METER_CONVERSION).toFloat()
}
