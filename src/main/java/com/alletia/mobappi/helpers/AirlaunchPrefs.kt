/*
 * Persists two strings, sdid and lastUpdate, in a preferences store named airlaunchPreferences,
 * using the application as context; the companion keeps one shared instance, and each property
 * reads as an empty string when nothing is stored.
 */
package com.alletia.mobappi.helpers

import android.content.Context
import com.alletia.mobappi.objects.MobappiApplication
import com.alletia.tools.KPreferences

class AirlaunchPrefs : KPreferences() {
    override val appContext: Context
        get() = MobappiApplication.app
    override val preferencesName: String
        get() = "airlaunchPreferences"

    companion object {
        private val prefs = AirlaunchPrefs()
        var sdid: String
            get() = prefs.getString("sdid") ?: ""
            set(value) {
                prefs.put("sdid", value)
            }

        /**
         * MobappiApplication writes this only while it is still empty, as a yyyyMMddHHmmss
         * timestamp.
         */
        var lastUpdate: String
            get() = prefs.getString("lastUpdate") ?: ""
            set(value) {
                prefs.put("lastUpdate", value)
            }


    }
}
