/*
 * Reports whether the GPS location provider is switched on in the system settings.
 */
package com.alletia.sbaseobjects.tools

import android.content.Context
import android.location.LocationManager

fun isGPSEnabled(context: Context) =
    (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)
