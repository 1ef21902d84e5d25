/*
 * Launch screen that either skips straight to MenuActivity or fetches the remote configuration
 * before deciding where to go. If appConfig and menuConfig already pass isOk(), it opens the menu
 * at once with no layout or animation. Otherwise it shows its layout, forces a supported language,
 * calls getConfig and, only when the app is enabled, getMenu. It then opens the menu or shows a
 * blocking dialog whose OK button finishes the activity.
 */
package com.alletia.mobappi.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.alletia.mobappi.R
import com.alletia.mobappi.datamanager.getConfig
import com.alletia.mobappi.datamanager.getMenu
import com.alletia.mobappi.helpers.appConfig
import com.alletia.mobappi.helpers.dialog
import com.alletia.mobappi.helpers.menuConfig
import com.alletia.mobappi.datamanager.responses.safeMessage
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.mobappi.objects.MobappiApplication
import com.alletia.skotlinextensions.clearTask
import com.alletia.skotlinextensions.positive
import java.util.Locale

class StartActivity : MobappiActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Quick start
        if (appConfig.isOk() && menuConfig.isOk()) {
            val menuIntent = Intent(this, MenuActivity::class.java).apply {
                clearTask()
            }
            // The overload taking an options Bundle exists only from API 16, so older devices use
            // the two-argument form; the negative request code means no result comes back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                startActivityForResult(menuIntent, -1, null)
            } else {
                startActivityForResult(menuIntent, -1)
            }
            // Zero animations make the skipped start screen invisible to the user.
            overridePendingTransition(0, 0)
            // Returning here skips the layout, the locale override and both network requests.
            return
        }

        setContentView(R.layout.activity_start)

        // Only Spanish and Catalan are supported; anything else falls back to Catalan
        val locale = Locale.getDefault()
        if (locale.language != "es" && locale.language != "ca") {
            setLocale("ca")
        }

        // Flurry is switched on from the fetched config before the menu is requested.
        getConfig { config ->
            if (config.flurry.isActive) MobappiApplication.enableFlurry()
            if (config.appEnabled) {
                getMenu {
                    // menuConfig is checked again after getMenu, so a failed menu load ends in the
                    // error dialog instead of an empty menu.
                    if (menuConfig.isOk()) {
                        val menuIntent = Intent(this, MenuActivity::class.java).apply {
                            clearTask()
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            startActivityForResult(menuIntent, -1, null)
                        } else {
                            startActivityForResult(menuIntent, -1)
                        }
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    } else {
                        // The dialog cannot be cancelled, so OK is the only way out, and it closes
                        // the start screen.
                        dialog()
                                .setMessage(menuConfig.safeMessage)
                                .setCancelable(false)
                                .positive(android.R.string.ok) {
                                    finish()
                                }.show()
                    }
                }
            } else {
                // The app is disabled remotely, so the menu is never fetched and the user can only
                // close the screen.
                dialog()
                        .setMessage(R.string.app_disabled_message)
                        .setCancelable(false)
                        .positive(android.R.string.ok) {
                            finish()
                        }.show()
            }
        }
    }

}
