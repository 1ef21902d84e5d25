/*
 * Starts EventDetailActivity with the event id, category name, date and module under its extra
 * keys; JvmName fixes the Java class name of these top-level functions.
 */
@file:JvmName("EventDetailActivityKt")

package com.alletia.mobappi.activities.calendar

import android.content.Context
import android.content.Intent

fun openEventDetail(context: Context, eventId: Int, category: String, eventDate: String, module: Int) {
    context.startActivity(Intent(context, EventDetailActivity::class.java)
            .putExtra(EventDetailActivity.KEY_EVENT_ID, eventId)
            .putExtra(EventDetailActivity.KEY_CATEGORY_NAME, category)
            .putExtra(EventDetailActivity.KEY_DATE, eventDate)
            .putExtra(EventDetailActivity.KEY_MODULE, module))
}
