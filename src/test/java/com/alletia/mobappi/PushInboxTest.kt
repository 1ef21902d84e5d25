/*
 * Runs the notification inbox against served notifications and a stored last-update stamp,
 * checking which ones show and how, the request parameters, opening a webview notification, the
 * category filter, a failing refresh and finally the menu badge. Preferences and the Room database
 * are shared with other tests, so the database is cleared first and the screen is destroyed before
 * the badge check. Every change to server content is undone in a finally block. Steps depend on
 * order: the category chosen on the filter screen decides the badge count at the end.
 */
package com.alletia.mobappi

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alletia.mobappi.activities.MenuActivity
import com.alletia.mobappi.activities.notifications.AirlaunchCategoriesActivity
import com.alletia.mobappi.activities.notifications.NotificationsActivity
import com.alletia.mobappi.datamanager.getMenu
import com.alletia.mobappi.datamanager.room.airlaunch.AirlaunchDB
import com.alletia.mobappi.helpers.AirlaunchPrefs
import com.alletia.mobappi.helpers.menuConfig
import com.alletia.sbaseobjects.SWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.concurrent.TimeUnit

class PushInboxTest : AppTest() {
    @Test
    fun newNotificationsShowAndCategoriesFilterTheRefresh() {
        // Registered on the 2nd of this month: two of the served notifications (5th, 9th) are newer.
        val month = "%tY%<tm".format(Calendar.getInstance())
        // The stamp reads as year, month, day, hour, minute, second: day 02 at 00:00:00 of the
        // current month.
        AirlaunchPrefs.lastUpdate = month + "02000000"
        // Room does not allow clearAllTables on the main thread, so it runs on a thread that is
        // joined before the activity starts.
        Thread { AirlaunchDB.db.clearAllTables() }.apply { start(); join() }
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java, Intent(app(), NotificationsActivity::class.java)).setup()
        val inbox = screen.get()
        val list = inbox.findViewById<RecyclerView>(R.id.notificationList)
        // Besides the two rows, lastUpdate must advance to the newest served stamp, day 09 at
        // 07:30:00.
        waitUntil { list.childCount == 2 && AirlaunchPrefs.lastUpdate == month + "09073000" }
        val asked = server.asked["airlaunch/notifications"]!!
        // The request carried the device's sdid and the filter "all", as no category had been
        // unchosen yet.
        assertEquals(listOf(AirlaunchPrefs.sdid, "all"), listOf(asked["sdid"], asked["strFilter"]))
        // A fetch that works brings no dialog.
        assertEquals(null, ShadowDialog.getLatestDialog())

        // Newest first; only the webview one has the image and the disclosure.
        val (traffic, fair) = listOf(list.getChildAt(0), list.getChildAt(1))
        assertEquals(listOf("Carrer tallat", "Fira d'hivern"), listOf(traffic, fair).map { it.findViewById<TextView>(R.id.title).text.toString() })
        // substring(4) is the month and substring(0, 4) the year, giving a dd/MM/yyyy, HH:mm
        // ending.
        assertEquals(true, fair.findViewById<TextView>(R.id.date).text.endsWith("05/${month.substring(4)}/${month.substring(0, 4)}, 12:00"))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(traffic, fair).map { it.findViewById<View>(R.id.image).visibility })
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(traffic, fair).map { it.findViewById<View>(R.id.disclosure).visibility })
        fair.findViewById<View>(R.id.card).performClick()
        // The tapped webview notification starts SWebViewActivity carrying its URL in the
        // webview_url extra.
        val web = nextStarted(inbox)
        assertEquals(SWebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://www.example.org/fira", web.getStringExtra("webview_url"))

        // Unchoosing "Agenda" sends the other two as the filter.
        waitUntil { inbox.categoriesItem.isVisible }
        shadowOf(inbox).clickMenuItem(R.id.categoriesItem)
        // The categories screen is built from the intent the inbox started, as Robolectric does
        // not start it by itself.
        val rows = Robolectric.buildActivity(AirlaunchCategoriesActivity::class.java, nextStarted(inbox)).setup().get()
            .findViewById<RecyclerView>(R.id.list)
        waitUntil { rows.childCount == 3 }
        assertEquals("Agenda", rows.getChildAt(0).findViewById<TextView>(R.id.category).text)
        // Tapping the first row, "Agenda", unchooses it.
        rows.getChildAt(0).performClick()
        val pulldown = inbox.findViewById<SwipeRefreshLayout>(R.id.pulldown)
        // The refresh must send the two remaining categories joined by a comma and then stop
        // refreshing.
        waitUntil { server.asked["airlaunch/notifications"]!!["strFilter"] == "Avisos,Trànsit" && !pulldown.isRefreshing }
        // A refresh that fails tells why.
        val table = server.content.remove("airlaunch/notifications")
        // The listener is read from the private mListener field by reflection and called directly,
        // standing in for a pull gesture.
        try {
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(pulldown) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals("Servei desconegut: airlaunch/notifications",
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        } finally {
            server.content.add("airlaunch/notifications", table)
        }
        // Closed, so that it stops observing the database other tests share.
        screen.pause().stop().destroy()

        // The menu's badge counts only the new notifications of the chosen categories.
        val served = server.content.getAsJsonObject("airlaunch/notifications").getAsJsonArray("arrayNotification")
        // Each copy of the first notification gets its category as nid and is dated day 28, newer
        // than the stored stamp of day 09.
        val added = listOf("Agenda", "Avisos").map { category -> served[0].asJsonObject.deepCopy()
            .apply { addProperty("nid", category); addProperty("strCategory", category); addProperty("strDate", month + "28000000") } }
        added.forEach { served.add(it) }
        try {
            var menuServed = false
            getMenu { menuServed = true }
            waitUntil { menuServed }
            val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.list)
            // Only one of the two new copies is in a chosen category, since "Agenda" was unchosen,
            // so the badge must read 1.
            val position = menuConfig.menuItems.indexOfFirst { it.module == "smodpushnotifications" }
            menu.scrollToPosition(position)
            // Scrolling binds the push module's row; the loop idles the looper until its badge is
            // shown.
            waitUntil { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); menu.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.badge)?.isShown == true }
            assertEquals("1", menu.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.badge).text)
        } finally {
            // The copies are removed by identity, leaving the served array as it was.
            added.forEach { served.remove(it) }
        }
    }
}
