package com.alletia.ssignalconfig

import android.content.Context
import com.alletia.mobappi.datamanager.room.airlaunch.AirlaunchNotification
import com.google.gson.Gson
import com.onesignal.OneSignal
import org.json.JSONObject

/**
 * Registers the device with the push SDK under the Airlaunch token and locale, and hands every
 * opened push, read as an AirlaunchNotification, to onNotificationClicked.
 */
class OneSignalAlletiaConfig(context: Context, airlaunchToken: String, textLocale: String,
                             onNotificationClicked: (notification: AirlaunchNotification, data: JSONObject) -> Boolean) {

    var appVersion: String = ""
        set(value) {
            field = value
            OneSignal.sendTags(mapOf("app_version" to value))
        }

    init {
        OneSignal.sendTags(mapOf("airlaunch_token" to airlaunchToken, "locale" to textLocale))
        OneSignal.setNotificationOpenedHandler { data ->
            val notification = Gson().fromJson(data.toString(), AirlaunchNotification::class.java)
            onNotificationClicked(notification, data)
        }
    }
}
