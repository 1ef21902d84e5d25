package com.alletia.mobappi.activities.reports

import android.content.Context
import android.content.Intent

fun Context.openReportsActivity(moduleId: Int, title: String) {
    val intent = Intent(this, ReportsActivity::class.java)
    // Same keys as the places launcher; the receiving activity must read them.
    intent.putExtra("module", moduleId)
    intent.putExtra("title", title)
    this.startActivity(intent)
}
