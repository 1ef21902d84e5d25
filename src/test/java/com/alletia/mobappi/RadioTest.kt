/*
 * Plays a stream, whose URL comes from a system property, through RadioActivity and RadioService
 * on Robolectric's shadow MediaPlayer. The tests check the in-app and notification play buttons,
 * the ongoing flag, notification removal and volume, and that with no stream an error shows.
 * pressNotificationButton inflates the notification's remote views, clicks play and then runs the
 * service it started by hand.
 */
package com.alletia.mobappi

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import com.alletia.mobappi.activities.RadioActivity
import com.alletia.mobappi.objects.RadioService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class RadioTest : AppTest() {
    /**
     * Looked up again on every access, so it always reflects the current notification manager.
     */
    private val notifications get() = shadowOf(app().getSystemService(NotificationManager::class.java))

    @After
    fun noStream() {
        // Clearing the property keeps the stream setting from reaching other tests.
        System.clearProperty("mobappi.radio_url")
    }

    /** The notification's play button, pressed: the service it starts, run. */
    private fun pressNotificationButton(): String {
        val notification = notifications.getNotification("radio", 61561)
        // The RemoteViews are applied into a throwaway FrameLayout to get real views; clicking
        // play fires its pending intent, which Robolectric records as a started service.
        notification.contentView.apply(app(), FrameLayout(app())).findViewById<View>(R.id.play).performClick()
        val intent = shadowOf(app()).nextStartedService
        // Robolectric does not run the started service, so it is built from that intent and given
        // one start command.
        Robolectric.buildService(RadioService::class.java, intent).create().startCommand(0, 1)
        return intent.action!!
    }

    /**
     * The resource id the button's drawable was created from, used to tell play from pause.
     */
    private fun icon(view: ImageButton) = shadowOf(view.drawable).createdFromResId

    @Test
    fun streamPlaysPausesFromBothButtonsAndSetsTheVolume() {
        val stream = "https://radio.example.org/stream"
        System.setProperty("mobappi.radio_url", stream)
        // ShadowMediaPlayer needs media info for this data source: a duration of 3600000 ms and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(stream)), ShadowMediaPlayer.MediaInfo(3600000, 0))
        var player: MediaPlayer? = null
        // Captures the player the app creates, so its state can be checked.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }

        val radio = Robolectric.buildActivity(RadioActivity::class.java).setup().get()
        val play = radio.findViewById<ImageButton>(R.id.play)
        waitUntil { play.visibility == View.VISIBLE }
        assertEquals(View.GONE, radio.findViewById<View>(R.id.errorLabel).visibility)

        play.performClick()
        assertEquals(true, player!!.isPlaying)
        assertEquals(R.drawable.radio_pause, icon(play))
        // The notification is ongoing while playing; pausing from the notification clears the
        // flag, and pausing in the app removes the notification.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notifications.getNotification("radio", 61561).flags and Notification.FLAG_ONGOING_EVENT)

        assertEquals(RadioService.ACTION_STOP, pressNotificationButton())
        assertEquals(false, player!!.isPlaying)
        waitUntil { icon(play) == R.drawable.radio_play }
        assertEquals(0, notifications.getNotification("radio", 61561).flags and Notification.FLAG_ONGOING_EVENT)
        assertEquals(RadioService.ACTION_START, pressNotificationButton())
        assertEquals(true, player!!.isPlaying)

        play.performClick()
        assertEquals(false, player!!.isPlaying)
        assertNull(notifications.getNotification("radio", 61561))

        radio.findViewById<SeekBar>(R.id.volume).progress = 40
        // Progress 40 must reach the player's left channel as volume 0.4.
        assertEquals(0.4f, shadowOf(player!!).leftVolume, 0.001f)
    }

    /** In a sandbox of its own, as the app keeps one player, made from the first stream setting read. */
    @Test
    @Config(instrumentedPackages = ["com.alletia.mobappi.objects"])
    fun withoutStreamTheErrorShows() {
        val radio = Robolectric.buildActivity(RadioActivity::class.java).setup().get()
        // With no stream property set, the error label shows and the play button stays hidden.
        waitUntil { radio.findViewById<View>(R.id.errorLabel).visibility == View.VISIBLE }
        assertEquals(View.GONE, radio.findViewById<View>(R.id.play).visibility)
    }
}
