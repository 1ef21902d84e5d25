/*
 * Robolectric tests of how StartActivity starts up, driven by the server content that the tests
 * inherit from AppTest. One test runs a first start and checks that the default locale switches to
 * Catalan, that the push device id and the registration time are stored, and that a second start
 * opens MenuActivity straight away. The other test changes the server's content in place so that a
 * start fails, reads the dialog that blocks the app, and then puts the content back in a finally
 * block so that later tests see the original data.
 */
package com.alletia.mobappi

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import com.alletia.mobappi.activities.MenuActivity
import com.alletia.mobappi.activities.StartActivity
import com.alletia.mobappi.helpers.AirlaunchPrefs
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

class StartTest : AppTest() {
    /**
     * setup() runs the activity through create, start and resume, so each call gives a freshly
     * started StartActivity.
     */
    private fun start() = Robolectric.buildActivity(StartActivity::class.java).setup().get()

    /** Waits for the blocking dialog, reads its message, and leaves through its only button. */
    private fun blockingMessage(activity: Activity): String {
        // The dialog shows up only after later work has run, so the test polls for it instead of
        // reading it at once.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // Checking here that the activity is still alive proves that the finishing awaited below
        // comes from the button click and not from the dialog itself.
        assertFalse(activity.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
        return message
    }

    @Test
    fun freshInstallReachesTheMenuThenStartsQuickly() {
        // Setting US first means the next assertion can only pass if starting the activity changed
        // the default language to "ca".
        Locale.setDefault(Locale.US)
        val first = start()
        assertEquals("ca", Locale.getDefault().language)
        waitUntil { nextStarted(first) != null }
        // The push SDK handed out the device id; the registration time is kept as 14 digits.
        assertTrue(AirlaunchPrefs.sdid.isNotEmpty())
        assertTrue(AirlaunchPrefs.lastUpdate.matches(Regex("\\d{14}")))
        // The configs are now cached: the next start opens the menu at once, without its layout.
        val second = start()
        assertEquals(MenuActivity::class.java.name, nextStarted(second)!!.component!!.className)
        assertNull(second.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    @Test
    fun disabledAppAndFailingMenuBlockWithAMessage() {
        // This JSON object lives inside the server's content, so changing it changes what the
        // running server returns; the finally block restores it so that other tests start with the
        // app enabled.
        val config = server.content.getAsJsonArray("app/config")[0].asJsonObject
        config.addProperty("appEnabled", false)
        try {
            val activity = start()
            assertEquals(app().getString(R.string.app_disabled_message), blockingMessage(activity))
        } finally {
            config.addProperty("appEnabled", true)
        }
        // With no "app/menu" table, StubServer.answer finds nothing under that path and returns KO
        // with "Servei desconegut: app/menu", which is the exact message expected below.
        val menu = server.content.remove("app/menu")
        try {
            val activity = start()
            assertEquals("Servei desconegut: app/menu", blockingMessage(activity))
            // After the failure no further activity has been started.
            assertNull(nextStarted(activity))
        } finally {
            server.content.add("app/menu", menu)
        }
    }
}
