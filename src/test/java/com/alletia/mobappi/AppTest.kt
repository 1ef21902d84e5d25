/*
 * Base for the app's Robolectric tests. One StubServer serves the whole run: it is created lazily
 * with start(0), and its reported port goes into the mobappi.url_base system property. Before each
 * test the server is touched so it exists, and the shared app and menu configuration are reset.
 * waitUntil drives the main looper while background threads deliver network replies.
 */
package com.alletia.mobappi

import android.app.Activity
import android.os.Looper
import com.alletia.mobappi.datamanager.responses.AppConfiguration
import com.alletia.mobappi.datamanager.responses.MenuConfiguration
import com.alletia.mobappi.helpers.appConfig
import com.alletia.mobappi.helpers.menuConfig
import com.alletia.stubserver.StubServer
import com.alletia.stubserver.start
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Runs the app under Robolectric against the server stand-in, one server for the whole run. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: StubServer by lazy {
            start(0).also { System.setProperty("mobappi.url_base", "http://localhost:${it.port}/") }
        }
    }

    @Before
    fun freshStart() {
        // Reading the lazy property starts the server and sets the URL before any activity of the
        // test makes a request.
        server
        appConfig = AppConfiguration()
        menuConfig = MenuConfiguration()
    }

    /** Runs the main looper until [done] holds, as the app's callbacks arrive from the network. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        // Each pass idles the main looper twice and sleeps 10 ms so background threads can post
        // their results. With the 10000 ms default the check fails with "timed out" after about
        // ten seconds.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity

    fun app() = RuntimeEnvironment.getApplication()
}
