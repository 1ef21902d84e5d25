/*
 * Sets up the application process. On creation it publishes itself as the shared app instance and
 * hooks location tracking into activity lifecycle callbacks. It also records the push user id and
 * an initial lastUpdate timestamp, then registers the push helper, whose click handler opens
 * either a web view or the start screen. Flurry analytics starts only when enableFlurry is called,
 * and that call needs app to be assigned already.
 */
package com.alletia.mobappi.objects

import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.content.ContextCompat
import com.flurry.android.FlurryAgent
import com.onesignal.OneSignal
import com.alletia.mobappi.R
import com.alletia.mobappi.activities.StartActivity
import com.alletia.mobappi.helpers.AirlaunchPrefs
import com.alletia.mobappi.helpers.FLURRY_KEY
import com.alletia.sbaseobjects.SWebViewActivity
import com.alletia.sbaseobjects.SWebViewFragment
import com.alletia.skotlinextensions.clearTask
import com.alletia.skotlinextensions.dlog
import com.alletia.skotlinextensions.toString
import com.alletia.ssignalconfig.OneSignalAlletiaConfig
import com.alletia.ssignalconfig.classes.OneSignalApplication
import com.alletia.mobappi.datamanager.room.airlaunch.AirlaunchNotification
import android.util.Log
import java.util.Calendar
import java.util.Locale

class MobappiApplication : OneSignalApplication() {
    override fun onCreate() {
        super.onCreate()
        // The preference helpers use app as their context, so this assignment has to happen before
        // they are read; because app is lateinit, any earlier read throws.
        app = this
        registerActivityLifecycleCallbacks(LocationFinder.locationFinder)

        OneSignal.idsAvailable { userId, _ ->
            AirlaunchPrefs.sdid = userId
            // The timestamp is written only while lastUpdate is empty, so later id callbacks keep
            // the first stored value.
            if(AirlaunchPrefs.lastUpdate.isEmpty())
                AirlaunchPrefs.lastUpdate = Calendar.getInstance().time.toString("yyyyMMddHHmmss")
            Log.d("One Signal registered", userId)
        }

        // registering airlaunch helper
        OneSignalAlletiaConfig(this, airlaunchToken = "YOUR_AIRLAUNCH_TOKEN", textLocale = Locale.getDefault().language,
                onNotificationClicked = { notification, _ ->
                    notificationClicked(notification)
                    true
                }).apply {
            appVersion = "3.0.4"
        }

        dlog("Density: ${resources.displayMetrics.density}", "Mobappi")
    }

    private fun notificationClicked(notification: AirlaunchNotification) {
        // A code of webview opens the notification's value as a URL in SWebViewActivity; every
        // other code goes to StartActivity.
        when(notification.code) {
            "webview" -> {
                val intent = Intent(this, SWebViewActivity::class.java).apply {
                    // Starting an activity from the application context, rather than from an
                    // activity, requires FLAG_ACTIVITY_NEW_TASK.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("config", SWebViewFragment.Config(app).apply {
                        statusbarColor = ContextCompat.getColor(app, R.color.colorAccent)
                        backgroundColor = ContextCompat.getColor(app, R.color.colorAccent)
                        backImage = R.drawable.arrow_back
                        txtColor = Color.WHITE
                        showUrl = true
                        showMenu = true
                    })
                    putExtra("webview_url", notification.value)
                }
                // The startActivity overload that takes an options Bundle exists from JELLY_BEAN
                // on; passing null there acts like the plain call used on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startActivity(intent, null)
                } else {
                    startActivity(intent)
                }
            }
            else -> {
                val intent = Intent(this, StartActivity::class.java).apply { clearTask() }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startActivity(intent, null)
                } else {
                    startActivity(intent)
                }
            }
        }
    }

    companion object {
        lateinit var app: MobappiApplication

        /**
         * Starts Flurry with FLURRY_KEY, verbose logging, uncaught-exception capture and a
         * 10-second session continuation window; app must already be set by onCreate.
         */
        fun enableFlurry() {
            FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .withContinueSessionMillis(10000)
                    .withLogLevel(Log.VERBOSE)
                    .build(app, FLURRY_KEY)
        }
    }
}
