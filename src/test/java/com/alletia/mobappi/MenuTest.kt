/*
 * Loads the served menu, opens MenuActivity and walks every row. Each row must show its module's
 * title, the notifications row a badge, and a click must start the screen listed in screens with
 * the extras that module expects. Order matters: the device id and last-update date are stored and
 * the local database cleared before getMenu runs. The activity is built only after getMenu's
 * callback fires, so menuConfig is filled when the rows are checked.
 */
package com.alletia.mobappi

import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.activities.MenuActivity
import com.alletia.mobappi.activities.social.SocialActivity
import com.alletia.mobappi.datamanager.getMenu
import com.alletia.mobappi.datamanager.room.airlaunch.AirlaunchDB
import com.alletia.mobappi.helpers.AirlaunchPrefs
import com.alletia.mobappi.helpers.menuConfig
import com.alletia.mobappi.objects.smenu.MenuModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.concurrent.TimeUnit

class MenuTest : AppTest() {
    /**
     * Maps each module key to the simple class name of the activity its row must start; every
     * served module needs an entry, or the class-name check compares against null.
     */
    private val screens = mapOf("smodnews" to "NewsListActivity", "smodagenda" to "CalendarActivity",
        "smodplaces" to "MapActivity", "smodreports" to "ReportsActivity", "smodsocial" to "SocialActivity",
        "smodabout" to "AboutActivity", "smodpushnotifications" to "NotificationsActivity",
        "smodwebview" to "WebViewActivity", "radio" to "RadioActivity", "game" to "WelcomeActivity")

    @Test
    fun servedItemsShowAndEachOpensItsModule() {
        // Registered on the 4th of this month: two of the served notifications are newer.
        AirlaunchPrefs.sdid = "t1-device"
        // Formats as year, month, then 04000000, for example 20250604000000 in June 2025: day 4 at
        // midnight.
        AirlaunchPrefs.lastUpdate = "%tY%<tm04000000".format(Calendar.getInstance())
        // No categories stored (all of them): the database outlives each test.
        Thread { AirlaunchDB.db.clearAllTables() }.apply { start(); join() }
        var served = false
        getMenu { served = true }
        // getMenu reports through its callback, and the activity is built only after it has.
        waitUntil { served }
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        // A module handed on in a parcel keeps its fields.
        val parcel = Parcel.obtain().apply { menuConfig.menuItems[0].writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(menuConfig.menuItems[0], MenuModule.CREATOR.createFromParcel(parcel))
        val list = menu.findViewById<RecyclerView>(R.id.list)
        // Ten served modules, one row each.
        assertEquals(10, list.adapter!!.itemCount)
        menuConfig.menuItems.forEachIndexed { i, item ->
            list.scrollToPosition(i)
            lateinit var row: View
            waitUntil {
                // Each try advances the main looper 50 ms so the scroll's layout pass can bind the
                // row.
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
                list.findViewHolderForAdapterPosition(i)?.itemView?.also { row = it } != null
            }
            assertEquals(item.title, row.findViewById<TextView>(R.id.name).text)
            if (item.module == "smodpushnotifications") {
                waitUntil { row.findViewById<TextView>(R.id.badge).isShown }
                assertEquals("2", row.findViewById<TextView>(R.id.badge).text)
            }
            row.performClick()
            var next: Intent? = null
            // The click may start the activity later, so the test polls for the intent.
            waitUntil { nextStarted(menu)?.also { next = it } != null }
            val extras = next!!.extras
            assertEquals(screens[item.module], next!!.component!!.className.substringAfterLast('.'))
            // The intent must resolve against the manifest, so each target screen is declared; the
            // module key serves as the failure message.
            assertNotNull(item.module, app().packageManager.resolveActivity(next!!, 0))
            // radio and game carry no extras, a missing bundle counting as zero; the rest carry
            // module id and title, the title under title or the social screen's own key.
            when (item.module) {
                "radio", "game" -> assertEquals(0, extras?.size() ?: 0)
                "smodwebview" -> assertEquals(listOf(item.urlWS, item.title), listOf(extras!!["url"], extras["title"]))
                "smodpushnotifications" -> assertEquals(item.title, extras!!["title"])
                else -> assertEquals(listOf(item.id, item.title),
                    listOf(extras!!["module"], extras["title"] ?: extras[SocialActivity.KEY_ACTIVITY_TITLE]))
            }
        }
    }
}
