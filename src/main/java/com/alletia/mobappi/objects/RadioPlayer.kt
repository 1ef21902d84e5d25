/*
 * Wraps one lazily built MediaPlayer in a process-wide singleton that callers reach only through
 * companion functions, and mirrors its play state into a notification and a single listener
 * callback. The player is created on first access from a URL read from a system property, so the
 * first start, volume or state query triggers creation, and a null player turns playback calls
 * into no-ops. Both start and stop re-post the notification under tag "radio" and id 61561, so its
 * icon and button intent follow the new state. They then report the state to the listener.
 */
package com.alletia.mobappi.objects

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alletia.mobappi.R
import com.alletia.mobappi.activities.RadioActivity
import com.alletia.skotlinextensions.dlog
import com.alletia.skotlinextensions.elog

class RadioPlayer {
    companion object {
        /**
         * This single instance backs every companion call, and its player and notification manager
         * are also created lazily.
         */
        private val instance: RadioPlayer by lazy { RadioPlayer() }

        fun removeNotification() {
            // Uses the same tag and id as showNotification, so only this class's notification is
            // removed.
            instance.notificationManager.cancel("radio", 61561)
        }

        fun start() {
            instance.start()
        }

        fun stop() {
            instance.stop()
        }

        fun getVolume(): Int {
            // Returns the stored percentage even before a player exists.
            return instance.volume.toInt()
        }

        fun setVolume(volume: Int) {
            instance.setVolume(volume)
        }

        fun isPlaying(): Boolean {
            // Reading player here forces its creation, and a failed create yields false.
            return instance.player?.isPlaying ?: false
        }

        fun isWorking(): Boolean {
            return instance.player != null
        }

        fun toggle(): Boolean {
            return if (instance.player?.isPlaying == true) {
                // Toggling off passes true, so the notification is removed, while companion stop()
                // keeps a paused notification.
                instance.stop(true)
                false
            } else {
                instance.start()
                true
            }
        }

        fun registerListener(newListener: (Boolean) -> Unit) {
            instance.listener = newListener
            // Pushes the current state at once so the new listener starts in sync, and a new
            // registration replaces the previous one.
            newListener.invoke(instance.player?.isPlaying == true)
        }

        fun unregisterListener() {
            instance.listener = null
        }
    }

    /**
     * Percent scale divided by 100 for MediaPlayer's gain, so 50 becomes 0.5 per channel; no
     * clamping is done.
     */
    private var volume: Float = 100f
    private var listener: ((Boolean) -> Unit)? = null

    fun setVolume(vol: Int) {
        volume = vol.toFloat()
        // The value is kept even when player is null, and the lazy block applies it at creation.
        player?.setVolume(volume / 100, volume / 100)
    }

    private val player: MediaPlayer? by lazy {
        // MediaPlayer.create returns null on failure, and lazy caches that null, so creation is
        // never retried.
        val player = MediaPlayer.create(MobappiApplication.app, Uri.parse(System.getProperty("mobappi.radio_url", "")))
        player?.setVolume(volume / 100, volume / 100)
        player
    }

    private val notificationManager: NotificationManagerCompat by lazy {
        val manager: NotificationManagerCompat = NotificationManagerCompat.from(MobappiApplication.app)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, notifications need a channel, so it is created once at low
            // importance.
            if (manager.getNotificationChannel("radio") == null) {
                dlog("Creating notification channel: radio", "RadioPlayer")
                val nc = NotificationChannel("radio", "", NotificationManager.IMPORTANCE_LOW)
                nc.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                manager.createNotificationChannel(nc)
            }
        }
        manager
    }

    private fun start() {
        try {
            // With a null player this still posts the notification and reports true to the
            // listener.
            player?.start()
            showNotification()
            listener?.invoke(true)
        } catch (e: Exception) {
            // Any failure from the player or the notification is handed to elog, and the listener
            // is not told.
            elog(e, "RadioPlayer")
        }
    }

    private fun stop(hideNotification: Boolean = false) {
        try {
            player?.pause()
            if (hideNotification)
                notificationManager.cancel("radio", 61561)
            else
                showNotification()
            listener?.invoke(false)
        } catch (e: Exception) {
            elog(e, "RadioPlayer")
        }
    }

    private fun showNotification() {
        // Reusing the tag and id replaces the shown notification instead of adding another.
        notificationManager.notify("radio", 61561, createNotification())
    }

    private fun createNotification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(MobappiApplication.app, "radio")
        } else {
            NotificationCompat.Builder(MobappiApplication.app)
        }

        builder.setContentIntent(
            PendingIntent.getActivity(
                MobappiApplication.app,
                0,
                Intent(MobappiApplication.app, RadioActivity::class.java),
                0
            )
        )

        val remote = RemoteViews(MobappiApplication.app.packageName, R.layout.notification_radio)
        remote.setTextViewText(R.id.title, "")
        remote.setTextViewText(R.id.subtitle, "")
        // The icon reflects state at build time, and start calls this after player.start, so it
        // shows pause.
        remote.setImageViewResource(
            R.id.play,
            if (player?.isPlaying == true) R.drawable.radio_pause else R.drawable.radio_play
        )

        // Play button toggles playback through the radio service
        val pendingSwitchIntent = if (player?.isPlaying == true) {
            // The action sent is STOP while playing and START otherwise.
            PendingIntent.getService(
                MobappiApplication.app, 0,
                Intent(MobappiApplication.app, RadioService::class.java).apply {
                    action = "com.alletia.stoppodroid.classes.action.STOP"
                }, 0
            )
        } else {
            PendingIntent.getService(
                MobappiApplication.app, 0,
                Intent(MobappiApplication.app, RadioService::class.java).apply {
                    action = "com.alletia.stoppodroid.classes.action.START"
                }, 0
            )
        }
        remote.setOnClickPendingIntent(R.id.play, pendingSwitchIntent)

        builder.setContentTitle("")
        builder.setContentText("")
        builder.setCustomContentView(remote)
        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setLargeIcon(BitmapFactory.decodeResource(MobappiApplication.app.resources, R.drawable.radio_logo))
        builder.setWhen(System.currentTimeMillis())
        builder.setAutoCancel(false)
        // The notification is ongoing only while playing, so a paused one can be swiped away.
        builder.setOngoing((player?.isPlaying == true) || false)
        // Later updates under the same id do not alert again.
        builder.setOnlyAlertOnce(true)

        return builder.build()
    }
}
