package com.alletia.mobappi.objects

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Target of the radio notification's play button: plays or pauses through RadioPlayer.
 */
class RadioService : Service() {

    companion object {
        // The actions RadioPlayer puts on the notification's button.
        const val ACTION_START = "com.alletia.stoppodroid.classes.action.START"
        const val ACTION_STOP = "com.alletia.stoppodroid.classes.action.STOP"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> RadioPlayer.start()
            ACTION_STOP -> RadioPlayer.stop()
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
