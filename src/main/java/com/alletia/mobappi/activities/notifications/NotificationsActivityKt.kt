@file:JvmName("NotificationsActivityKt")

package com.alletia.mobappi.activities.notifications

import android.content.Context
import android.content.Intent

/**
 * The given title replaces the default notifications title on the opened screen.
 */
fun Context.openNotifications(title: String) {
    val notificationsIntent = Intent(this, NotificationsActivity::class.java)
    notificationsIntent.putExtra(NotificationsActivity.KEY_TITLE, title)
    startActivity(notificationsIntent)
}
