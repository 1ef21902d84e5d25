package com.alletia.ssignalconfig.classes

import android.app.Application
import com.onesignal.OneSignal

/**
 * Application base that starts the push SDK, so its ids and opened pushes reach the app.
 */
open class OneSignalApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        OneSignal.init(this)
    }
}
