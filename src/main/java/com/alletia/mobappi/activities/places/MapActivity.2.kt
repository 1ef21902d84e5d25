package com.alletia.mobappi.activities.places

import android.content.Context
import android.content.Intent

fun Context.openPlacesActivity(moduleId : Int, title : String) {
    val intent = Intent(this, MapActivity::class.java)
    // Plain string keys; the opened activity must read these same names.
    intent.putExtra("module", moduleId)
    intent.putExtra("title", title)
    startActivity(intent)
}
