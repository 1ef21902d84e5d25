/*
 * Robolectric tests of the calendar screens against the agenda on the shared StubServer. They
 * cover the month pages, day cells, category filter and event list, and the event detail with its
 * map and sessions. They also check the message for an unknown event. Every test runs in
 * Europe/Madrid, which is set before each test and restored after it. Dates are built from the
 * current month so the served events fall on the page shown. day and events read the shown page
 * and list after settle runs pending main-looper work. detail builds an EventDetailActivity and
 * waits until it shows a title or a dialog.
 */
package com.alletia.mobappi

import android.app.Activity
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.alletia.mobappi.activities.calendar.CalendarActivity
import com.alletia.mobappi.activities.calendar.EventDetailActivity
import com.alletia.mobappi.activities.calendar.EventSessionsListActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class AgendaTest : AppTest() {
    private val zone = TimeZone.getDefault()
    /**
     * %tY gives the four-digit year and %<tm reuses the same Calendar for the two-digit month, so
     * the result is yyyyMM. "${month}21100000" then reads as day 21 at 10:00:00 of this month.
     */
    private val month = "%tY%<tm".format(Calendar.getInstance())

    // The served hours carry the town's offset (+0100): the screens show them in its zone.
    @Before fun townZone() = TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"))
    /**
     * The default zone is global to the JVM, so the zone saved when the test object was built is
     * put back after each test.
     */
    @After fun ownZone() = TimeZone.setDefault(zone)

    /**
     * This runs main-looper work due within the next 100 ms of the clock.
     */
    private fun settle() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** The cell of day [n] on the month page shown. */
    private fun CalendarActivity.day(n: Int): View {
        settle()
        val pager = findViewById<ViewPager2>(R.id.calendarPager)
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child, and the holder at
        // currentItem is the month on screen.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
        // first throws when no cell shows the number n.
        return page.findViewById<RecyclerView>(R.id.calendar_view).children.first { it.findViewById<TextView>(R.id.day).text == "$n" }
    }

    /**
     * When the list is not VISIBLE the result is empty, so a day with no events gives an empty
     * list whatever rows the view still holds.
     */
    private fun CalendarActivity.events() = findViewById<RecyclerView>(R.id.listEvents).also { settle() }.takeIf { it.visibility == View.VISIBLE }
        ?.children?.map { it.findViewById<TextView>(R.id.title).text.toString() }?.toList() ?: emptyList()

    private fun CalendarActivity.chooseCategory(index: Int) {
        // The category item opens a list dialog, and a click on row index picks that entry. The
        // test then waits for the reload to hide the loading view.
        shadowOf(this).clickMenuItem(R.id.category_item)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, 0)
        waitUntil { settle(); findViewById<View>(R.id.loading).visibility == View.GONE }
    }

    /**
     * The wait accepts either a title or a showing dialog, so it also returns for an unknown id,
     * where only the dialog appears.
     */
    private fun detail(intent: Intent) = Robolectric.buildActivity(EventDetailActivity::class.java, intent).setup().get()
        .also { waitUntil { settle(); text(it, R.id.eventTitle).isNotEmpty() || ShadowDialog.getLatestDialog()?.isShowing == true } }

    @Test
    fun monthDaysCategoriesAndDetailWithSessions() {
        val agenda = Robolectric.buildActivity(CalendarActivity::class.java,
            Intent().putExtra(CalendarActivity.KEY_MODULE, 2).putExtra(CalendarActivity.KEY_TITLE, "Agenda")).setup().get()
        waitUntil { settle(); agenda.categoriesList.size == 3 && agenda.findViewById<View>(R.id.loading).visibility == View.GONE }
        // The current page must be 12 plus the zero-based month, so January of this year is page
        // 12. That fits page 24 being January of next year in the second test.
        assertEquals(12 + Calendar.getInstance().get(Calendar.MONTH), agenda.findViewById<ViewPager2>(R.id.calendarPager).currentItem)
        // Days 10 and 14 have events and show the indicator, while day 11 has none.
        assertEquals(listOf(true, false, true), listOf(10, 11, 14).map { agenda.day(it).findViewById<View>(R.id.indicator).visibility == View.VISIBLE })
        agenda.day(10).performClick()
        assertEquals(listOf("Concert de la banda"), agenda.events())
        agenda.day(11).performClick()
        assertEquals(emptyList<String>(), agenda.events())
        assertTrue(shown(agenda, R.id.noEventsText))

        // A category narrows the month to its events, around the day chosen.
        agenda.day(14).performClick()
        assertEquals(listOf("Cursa popular"), agenda.events())
        // With category row 1, day 14's event goes and day 20 loses its indicator. Row 3 brings
        // day 20's event back.
        agenda.chooseCategory(1)
        assertEquals(emptyList<String>(), agenda.events())
        assertFalse(agenda.day(20).findViewById<View>(R.id.indicator).visibility == View.VISIBLE)
        agenda.chooseCategory(3)
        agenda.day(20).performClick()
        assertEquals(listOf("Fira d'hivern"), agenda.events())

        // The event opens its detail: date, hours, place and map preview.
        agenda.findViewById<RecyclerView>(R.id.listEvents).getChildAt(0).findViewById<View>(R.id.card).performClick()
        val event = detail(nextStarted(agenda)!!)
        assertEquals("Fira d'hivern", text(event, R.id.eventTitle))
        assertEquals("Festes", text(event, R.id.eventCategory))
        // Only the day number is checked, with its comma and spaces around it, so the weekday and
        // month words of the locale do not matter.
        assertTrue(text(event, R.id.eventDate).contains(", 20 "))
        assertEquals("18:00h - 22:00h", text(event, R.id.hourDesc))
        assertEquals("Plaça Major", text(event, R.id.locationTitle))
        var map: GoogleMap? = null
        (event.supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { settle(); map != null }
        // The marker sits on the event's coordinates, and gestures are disabled on the preview
        // map.
        assertEquals(LatLng(41.9301, 2.2545), map!!.markers.single().position)
        assertFalse(map!!.uiSettings.allGesturesEnabled)

        // Another session chosen in the list updates the date, hours and the calendar entry.
        event.findViewById<View>(R.id.moreSessions).performClick()
        // The sessions list is started for a result with request code 4557. The test builds that
        // activity from the same intent and hands its result back to the detail itself.
        val pick = shadowOf(event).nextStartedActivityForResult
        assertEquals(4557, pick.requestCode)
        val sessions = Robolectric.buildActivity(EventSessionsListActivity::class.java, pick.intent).setup().get()
        settle()
        val rows = sessions.findViewById<RecyclerView>(R.id.list)
        assertEquals(3, rows.adapter!!.itemCount)
        // Row 1 is the second of the three sessions, on day 21 from 10:00 to 22:00.
        rows.getChildAt(1).findViewById<View>(R.id.card).performClick()
        shadowOf(event).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(sessions).resultIntent)
        assertTrue(text(event, R.id.eventDate).contains(", 21 "))
        assertEquals("10:00h - 22:00h", text(event, R.id.hourDesc))
        event.findViewById<View>(R.id.addToCalendar).performClick()
        val insert = nextStarted(event)!!
        // The expected begin is parsed from day 21 at 10:00:00 with the +0100 offset the served
        // hours carry, and it is compared as epoch milliseconds.
        val zoned = SimpleDateFormat("yyyyMMddHHmmssZ")
        assertEquals(Intent.ACTION_EDIT, insert.action)
        assertEquals(zoned.parse("${month}21100000+0100")!!.time, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals("Fira d'hivern", insert.getStringExtra(CalendarContract.Events.TITLE))
    }

    @Test
    fun eachEventOpensOnTheSessionOfTheDayTappedAndNextYearsPagesFill() {
        // This is the month before the current one in the same yyyyMM form; Calendar.add rolls the
        // year back when the month is January.
        val lastMonth = "%tY%<tm".format(Calendar.getInstance().apply { add(Calendar.MONTH, -1) })
        val nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1
        val events = server.content.getAsJsonArray("agenda")
        // Three events are copied from the first served one. 206 has single-time sessions on days
        // 12 and 23. 207 has one range last month and one from day 25 to 26. 208 has one session
        // on 15 January next year. Each title contains %.
        val added = listOf(
            Triple(206, "${month}23180000", """[{"strDate": "${month}12110000"}, {"strDate": "${month}23180000"}]"""),
            Triple(207, "${month}25100000", """[{"strDateStart": "${lastMonth}10100000+0100", "strDateEnd": "${lastMonth}11200000+0100"},
                {"strDateStart": "${month}25100000+0100", "strDateEnd": "${month}26200000+0100"}]"""),
            Triple(208, "${nextYear}0115190000", """[{"strDate": "${nextYear}0115190000"}]""")
        ).map { (id, date, sessions) ->
            events[0].asJsonObject.deepCopy().apply {
                addProperty("id", id); addProperty("strDate", date); addProperty("strTitle", "Acte $id al 100%"); add("arrayDate", JsonParser().parse(sessions))
            }
        }
        // The copies go into the shared content and are removed in finally, so other tests see the
        // original agenda even when an assertion fails.
        added.forEach { events.add(it) }
        try {
            val agenda = Robolectric.buildActivity(CalendarActivity::class.java,
                Intent().putExtra(CalendarActivity.KEY_MODULE, 2).putExtra(CalendarActivity.KEY_TITLE, "Agenda")).setup().get()
            waitUntil { settle(); agenda.findViewById<View>(R.id.loading).visibility == View.GONE }
            // Days 23 and 25 are later sessions, not the first, so each detail must open on the
            // session of the day tapped.
            for ((day, title) in listOf(23 to "Acte 206 al 100%", 25 to "Acte 207 al 100%")) {
                agenda.day(day).performClick()
                assertEquals(listOf(title), agenda.events())
                agenda.findViewById<RecyclerView>(R.id.listEvents).getChildAt(0).findViewById<View>(R.id.card).performClick()
                val event = detail(nextStarted(agenda)!!)
                assertTrue(text(event, R.id.eventDate).contains(", $day "))
                // A title with % shares as it is.
                shadowOf(event).clickMenuItem(R.id.event_share)
                assertTrue(nextStarted(event)!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("$title\n"))
            }
            // Page 24 is January of next year, since this year's months are pages 12 to 23. false
            // skips the scroll animation.
            agenda.findViewById<ViewPager2>(R.id.calendarPager).setCurrentItem(24, false)
            agenda.day(15).performClick()
            assertEquals(listOf("Acte 208 al 100%"), agenda.events())
        } finally {
            // JsonArray.remove drops the first element equal to each added copy.
            added.forEach { events.remove(it) }
        }
    }

    @Test
    fun unknownEventGivesTheMessageAndASingleSessionWithoutPlaceShowsNoPlace() {
        // Id 999 is not in the served agenda, so the detail shows the not-found message with that
        // id.
        val unknown = detail(Intent().putExtra(EventDetailActivity.KEY_MODULE, 2).putExtra(EventDetailActivity.KEY_EVENT_ID, 999))
        assertEquals("No s'ha trobat l'element 999",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        // Share has nothing to share without the event.
        shadowOf(unknown).clickMenuItem(R.id.event_share)
        // The share item starts no activity.
        assertEquals(null, nextStarted(unknown))

        // Event 202 is opened for day 14 at 10:00. Its single session shows 10:00h for both hours,
        // the more-sessions button is INVISIBLE and the place title is not shown.
        val race = detail(Intent().putExtra(EventDetailActivity.KEY_MODULE, 2).putExtra(EventDetailActivity.KEY_EVENT_ID, 202)
            .putExtra(EventDetailActivity.KEY_DATE, "${month}14100000"))
        assertEquals("Cursa popular", text(race, R.id.eventTitle))
        assertEquals("10:00h - 10:00h", text(race, R.id.hourDesc))
        assertEquals(View.INVISIBLE, race.findViewById<View>(R.id.moreSessions).visibility)
        assertFalse(shown(race, R.id.locationTitle))
    }
}
