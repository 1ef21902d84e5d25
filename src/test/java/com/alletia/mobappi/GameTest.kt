/*
 * Robolectric tests of the clue game: the welcome screen and saved step, a clue's distance bands
 * and signals, QR scanning, and the contest form that posts to the shared StubServer.
 * Choreographer frames are paused, so animations move only as idle advances the test clock. launch
 * builds an activity through setup, and config reads the game configuration asset so the expected
 * texts come from it. showQr decodes a generated QR picture and posts the result to the scanner's
 * handler. sent lists the contest/send bodies the server has received.
 */
package com.alletia.mobappi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.Message
import android.os.Vibrator
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.alletia.mobappi.helpers.MPreferences
import com.alletia.stoppodroid.game.ClueActivity
import com.alletia.stoppodroid.game.EndgameActivity
import com.alletia.stoppodroid.game.GameConfig
import com.alletia.stoppodroid.game.ScanActivity
import com.alletia.stoppodroid.game.SorteigActivity
import com.alletia.stoppodroid.game.WelcomeActivity
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

class GameTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The configuration is read lazily from jsons/game_config.json with Gson, once per test
     * instance.
     */
    private val config by lazy { Gson().fromJson(app.assets.open("jsons/game_config.json").reader(), GameConfig::class.java) }

    /**
     * The clue's radar pulse restarts itself for ever: frames run only as the test clock moves, so
     * waits move it too (a pending layout holds plain messages until the next frame).
     */
    @Before
    fun framesFollowTheClock() = ShadowChoreographer.setPaused(true)

    private fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * idleFor advances the paused clock by ms and runs everything due by then, frames included.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Location and camera permissions are both granted before the screens that check them start.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)

    /** Hands the scanner a camera frame showing a QR code of [text], as zxing's decode thread does. */
    private fun showQr(scan: ScanActivity, text: String) {
        val view = scan.findViewById<DecoratedBarcodeView>(R.id.cameraView).barcodeView
        // QRCodeWriter gives a 200 by 200 bit matrix.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Index it maps to column it % 200 and row it / 200. A set bit becomes opaque black
        // 0xFF000000, and a clear one becomes white, -1 being 0xFFFFFFFF.
        val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) 0xFF000000.toInt() else -1 }
        // The picture is decoded with the decoder made by the view's own factory, with no hints.
        val result = view.decoderFactory.createDecoder(emptyMap<com.google.zxing.DecodeHintType, Any>())
            .decode(RGBLuminanceSource(200, 200, pixels))
        // resultHandler is a private field of BarcodeView, so reflection reads it.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as android.os.Handler
        handler.sendMessage(Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, BarcodeResult(result, null)))
        // 100 ms of clock lets the handler deliver the result and the screen show its card.
        idle(100)
    }

    /**
     * orEmpty gives an empty list before the first post arrives.
     */
    private fun sent() = server.received["contest/send"].orEmpty().toList()

    private fun fillContest(sorteig: Activity, name: String, accept: Boolean) {
        sorteig.findViewById<EditText>(R.id.nameEditText).setText(name)
        sorteig.findViewById<EditText>(R.id.mailEditText).setText("anna@exemple.cat")
        sorteig.findViewById<EditText>(R.id.phoneEditText).setText("600000000")
        sorteig.findViewById<SwitchCompat>(R.id.switchConditions).isChecked = accept
        sorteig.click(R.id.participa)
    }

    @Test
    fun savedGameResumesAndEndsInTheContest() {
        grant()
        assertEquals(app.getString(R.string.game_start_button), launch(WelcomeActivity::class.java).text(R.id.start))
        // The first launch, before the step is saved, shows the start text; saving step 3 makes
        // the next launch offer to resume.
        MPreferences.gameSavedStep = 3
        val welcome = launch(WelcomeActivity::class.java)
        assertEquals(config.strWelcomeMsg, welcome.text(R.id.text))
        assertEquals(app.getString(R.string.game_resume), welcome.text(R.id.start))
        welcome.click(R.id.start)

        // Resuming at step 3 shows clues[2], so steps count from 1.
        val clue = launch(ClueActivity::class.java, nextStarted(welcome))
        assertEquals(config.clues[2].strDesc, clue.text(R.id.clueDescription))
        clue.click(R.id.scanButton)
        val scanRequest = shadowOf(clue).nextStartedActivityForResult
        val scan = launch(ScanActivity::class.java, scanRequest.intent)
        // The right code for the clue shows the card with that clue's item, and continue ends the
        // scan with RESULT_OK.
        showQr(scan, config.clues[2].strQR)
        assertEquals(View.VISIBLE, scan.findViewById<View>(R.id.dialog).visibility)
        assertEquals(config.clues[2].strTitleItem, scan.text(R.id.titleItem))
        scan.click(R.id.continueButton)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertTrue(scan.isFinishing)

        // After the OK result for step 3 the clue screen starts the endgame, and the saved step
        // goes back to 1.
        shadowOf(clue).receiveResult(scanRequest.intent, Activity.RESULT_OK, shadowOf(scan).resultIntent)
        val endgame = launch(EndgameActivity::class.java, nextStarted(clue))
        assertEquals(1, MPreferences.gameSavedStep)
        assertEquals(config.strThanksMsg, endgame.text(R.id.message))
        endgame.click(R.id.sorteigButton)

        val sorteig = launch(SorteigActivity::class.java, nextStarted(endgame))
        fillContest(sorteig, "Anna Puig", true)
        // The post runs off the main thread, so the test waits until the server has recorded a
        // body with that name and phone.
        waitUntil { sent().any { it["strName"] == "Anna Puig" && it["strPhone"] == "600000000" } }
        // The result dialog fragment appears only after the reply reaches the main thread, so each
        // pass moves the clock by 20 ms.
        waitUntil { idle(20); sorteig.supportFragmentManager.findFragmentByTag("Sorteig Dialog") != null }
        val dialogView = sorteig.supportFragmentManager.findFragmentByTag("Sorteig Dialog")!!.requireView()
        assertEquals(app.getString(R.string.game_sorteig_enviat_title), dialogView.findViewById<TextView>(R.id.textViewTitle).text.toString())
        // After 4000 ms of clock the screen must have started the welcome screen again.
        idle(4000)
        assertEquals(WelcomeActivity::class.java.name, nextStarted(sorteig).component!!.className)
    }

    @Test
    fun clueShowsTheBandOfEachDistanceAndSignalsOnlyChanges() {
        grant()
        // MediaInfo(100, 0) gives the signal sound a 100 ms length and no preparation delay, so
        // the shadow player can start it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.range_changed}"),
            ShadowMediaPlayer.MediaInfo(100, 0))
        val screen = Robolectric.buildActivity(ClueActivity::class.java, Intent(app, ClueActivity::class.java).putExtra(ClueActivity.STEP_KEY, 1)).setup()
        val clue = screen.get()
        val target = config.clues[0]
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // player is a top-level property of the game package, and its shadow reports whether the
        // sound was started.
        val player = Shadow.extract<ShadowMediaPlayer>(com.alletia.stoppodroid.game.player as MediaPlayer)
        val listeners = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)
        // The clue activity itself must be the only GPS listener.
        assertEquals(listOf(clue), listeners)
        // A GPS fix [metres] north of the clue; true when it vibrated and played the sound.
        fun fixAt(metres: Double): Boolean {
            // Each fix comes 5000 ms of clock after the previous one. The signal is read right
            // after the fix, before another 1000 ms pass.
            idle(5000)
            listeners.forEach { it.onLocationChanged(Location(LocationManager.GPS_PROVIDER).apply {
                // One degree of latitude is taken as 111100 m, so 600 m north adds about 0.0054
                // degrees.
                latitude = target.lat + metres / 111100.0
                longitude = target.lon
            }) }
            val signalled = vibrator.isVibrating && player.state == ShadowMediaPlayer.State.STARTED
            idle(1000)
            return signalled
        }
        // The first fix sets the far band, and its signal is not checked.
        fixAt(600.0)
        assertEquals(app.getString(R.string.game_distance_far), clue.text(R.id.textRange))
        // Each distance from 250 m down to 5 m enters a nearer band and must signal. At 2 m the
        // band stays found, so nothing signals.
        for ((metres, band) in listOf(250.0 to R.string.game_distance_approximate, 100.0 to R.string.game_distance_close,
                30.0 to R.string.game_distance_next_to, 5.0 to R.string.game_distance_found)) {
            assertTrue("signal at $metres m", fixAt(metres))
            assertEquals(app.getString(band), clue.text(R.id.textRange))
        }
        assertFalse(fixAt(2.0))
        assertEquals(app.getString(R.string.game_distance_found), clue.text(R.id.textRange))

        // Once the screen is closed, the radar pulse ends and starts no more.
        screen.pause().stop().destroy()
        idle(2000)
        val radar = clue.findViewById<View>(R.id.cardRadar)
        // Eight samples of scaleX, 300 ms of clock apart, must all equal the current value, which
        // shows the pulse no longer runs.
        assertEquals(setOf(radar.scaleX), (1..8).map { idle(300); radar.scaleX }.toSet())
    }

    @Test
    fun wrongQrShowsTheErrorCardAndAFoundClueLeadsToTheNext() {
        grant()
        val clue = launch(ClueActivity::class.java, Intent(app, ClueActivity::class.java).putExtra(ClueActivity.STEP_KEY, 1))
        clue.click(R.id.scanButton)
        val scanRequest = shadowOf(clue).nextStartedActivityForResult
        val scan = launch(ScanActivity::class.java, scanRequest.intent)
        // clues[1] is not the code for step 1, so the error card shows and continue gives
        // RESULT_CANCELED.
        showQr(scan, config.clues[1].strQR)
        assertEquals(View.VISIBLE, scan.findViewById<View>(R.id.dialog).visibility)
        assertEquals(app.getString(R.string.game_scan_error_title), scan.text(R.id.titleItem))
        scan.click(R.id.continueButton)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
        // The right code while the error card shows gives the clue's item, and continuing finds it.
        val again = launch(ScanActivity::class.java, scanRequest.intent)
        // The wrong code is shown once more before the right one, which replaces the error card
        // with the item.
        showQr(again, config.clues[1].strQR)
        showQr(again, config.clues[0].strQR)
        assertEquals(config.clues[0].strTitleItem, again.text(R.id.titleItem))
        again.click(R.id.continueButton)
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)

        // A cancelled result keeps clue 1, and only RESULT_OK moves to step 2 and saves it.
        shadowOf(clue).receiveResult(scanRequest.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals(config.clues[0].strDesc, clue.text(R.id.clueDescription))
        shadowOf(clue).receiveResult(scanRequest.intent, Activity.RESULT_OK, Intent())
        assertEquals(config.clues[1].strDesc, clue.text(R.id.clueDescription))
        assertEquals(2, MPreferences.gameSavedStep)
        // The next clue is shown in the same activity, which stays open.
        assertFalse(clue.isFinishing)
    }

    @Test
    fun contestFormRefusesGapsAndShowsTheServerError() {
        val screen = Robolectric.buildActivity(SorteigActivity::class.java).setup()
        val sorteig = screen.get()
        // This is the count before the form is used, so later posts are compared against it.
        val before = sent().size
        // With all three fields empty, each field must get the required-field error.
        sorteig.click(R.id.participa)
        val required = app.getString(R.string.game_required_field)
        for (id in listOf(R.id.nameEditText, R.id.mailEditText, R.id.phoneEditText))
            assertEquals(required, sorteig.findViewById<EditText>(id).error?.toString())
        // With the conditions not accepted, a dialog shows and nothing is posted. The 300 ms real
        // sleep gives any background post time to reach the server before the count is checked.
        fillContest(sorteig, "Anna Puig", false)
        idle()
        assertEquals(app.getString(R.string.game_conditions_error),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        Thread.sleep(300)
        assertEquals(before, sent().size)

        // A blank name with the conditions accepted is sent, and the error reply gives the error
        // dialog.
        fillContest(sorteig, " ", true)
        waitUntil { idle(20); sorteig.supportFragmentManager.findFragmentByTag("Sorteig Dialog") != null }
        val dialogView = sorteig.supportFragmentManager.findFragmentByTag("Sorteig Dialog")!!.requireView()
        assertEquals(app.getString(R.string.game_sorteig_error_title), dialogView.findViewById<TextView>(R.id.textViewTitle).text.toString())
        // Leaving the app while it shows: it still closes on time.
        screen.pause().stop()
        idle(4000)
        assertEquals(null, sorteig.supportFragmentManager.findFragmentByTag("Sorteig Dialog"))
        assertEquals(null, nextStarted(sorteig))
    }
}
