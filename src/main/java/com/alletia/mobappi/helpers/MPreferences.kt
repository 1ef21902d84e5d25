/*
 * Stores app state in the preferences store named mobappi through one instance held by the
 * companion: a push token, the app and menu configurations saved as JSON, and a saved game step.
 */
package com.alletia.mobappi.helpers

import android.content.Context
import com.alletia.mobappi.datamanager.responses.AppConfiguration
import com.alletia.mobappi.datamanager.responses.MenuConfiguration
import com.alletia.mobappi.objects.MobappiApplication
import com.alletia.tools.KPreferences

class MPreferences : KPreferences() {
    override val appContext: Context
        get() = MobappiApplication.app
    override val preferencesName: String
        get() = "mobappi"

    companion object {
        private val pref = MPreferences()
        var pushToken: String?
            get() = pref.getString("pushToken")
            set(value) {
                // A null value removes the key instead of storing anything.
                if (value != null) pref.put("pushToken", value)
                else pref.remove("pushToken")
            }

        /**
         * When nothing is stored, this returns a newly built default, so callers never get null.
         */
        var cachedAppConfiguration: AppConfiguration
            get() = pref.getJson<AppConfiguration>("app_configuration") ?: AppConfiguration()
            set(value){
                pref.putJson("app_configuration", value)
            }
        var cachedMenuConfiguration: MenuConfiguration
            get() = pref.getJson<MenuConfiguration>("menu_configuration") ?: MenuConfiguration()
            set(value){
                pref.putJson("menu_configuration", value)
            }

        /**
         * Reads as 1 when no step has been saved.
         */
        var gameSavedStep: Int
            get() = pref.getInt("gameSavedStep", 1)
            set(value) { pref.put("gameSavedStep", value) }
    }
}
