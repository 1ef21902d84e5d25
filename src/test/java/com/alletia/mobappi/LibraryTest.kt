/*
 * Exercises the shared library helpers under Robolectric, each test building its own views or
 * files. The helpers covered are a swipe layout and a swipe detector driven by synthetic touch
 * events, and a location finder fed a simulated location. It also checks date, duration, file,
 * multipart, fragment and converter extensions and two distance functions. Touch events carry
 * explicit timestamps, and the main looper is advanced by hand through idle. Animations and posted
 * work therefore finish only when a test lets fake time pass.
 */
package com.alletia.mobappi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alletia.mobappi.helpers.Converters
import com.alletia.mobappi.helpers.distance
import com.alletia.sbaseobjects.listeners.SwipeGestureListener
import com.alletia.sbaseobjects.objects.SFragmentActivity
import com.alletia.sbaseobjects.objects.SwipeDetector
import com.alletia.sbaseobjects.tools.LocationFinder
import com.alletia.sbaseobjects.views.sswipe.SSwipeListener
import com.alletia.skotlinextensions.add
import com.alletia.skotlinextensions.between
import com.alletia.skotlinextensions.cloneAdding
import com.alletia.skotlinextensions.copy
import com.alletia.skotlinextensions.daysToMs
import com.alletia.skotlinextensions.fromMillisecondstoMinutesSeconds
import com.alletia.skotlinextensions.msToDays
import com.alletia.skotlinextensions.openPdf
import com.alletia.skotlinextensions.replaceFragment
import com.alletia.skotlinextensions.sameDay
import com.alletia.skotlinextensions.sameMonth
import com.alletia.skotlinextensions.sameYear
import com.alletia.skotlinextensions.toDate
import com.alletia.skotlinextensions.toPart
import com.alletia.skotlinextensions.weekDay
import com.alletia.skotlinextensions.write
import com.alletia.sswipe.SSwipeCoordinatorLayout
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Date
import com.alletia.mobappi.objects.distance as plainDistance

class LibraryTest : AppTest() {
    /**
     * Looked up on every access, so it yields the application of whichever test is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Advances the main looper by ms of fake time and runs what is due by then; with the default 0
     * it only drains work already due, such as layout passes.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Takes the activity through setup (create, start, resume, visible) before handing it back.
     */
    private fun <T : Activity> launch(cls: Class<T>) = Robolectric.buildActivity(cls).setup().get()
    /**
     * Down time is 0 and event time is the given time, so a gesture's speed comes only from the
     * gaps between the time values passed in.
     */
    private fun View.touch(action: Int, x: Float, y: Float, time: Long) =
        dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0))

    @Test
    fun swipeCoordinatorDragsItsForegroundToTheAnchorsAndBack() {
        val activity = launch(Activity::class.java)
        // The three ids name the sibling views added below as foreground, left and right; the
        // background effect value 5 is passed as it stands.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.sswipeForegroundView, "@id/text")
            .addAttribute(R.attr.sswipeLeftView, "@id/image")
            .addAttribute(R.attr.sswipeRightView, "@id/start")
            .addAttribute(R.attr.sswipeBackgroundEffect, "5").build()
        val parent = FrameLayout(activity)
        val left = View(activity).apply { id = R.id.image }
        val right = View(activity).apply { id = R.id.start }
        parent.addView(left, FrameLayout.LayoutParams(80, 100))
        // The left view is 80 wide and this right one 120 wide at the end; these widths reappear
        // below as the two open positions, +80 and -120.
        parent.addView(right, FrameLayout.LayoutParams(120, 100, android.view.Gravity.END))
        parent.addView(View(activity).apply { id = R.id.text }, FrameLayout.LayoutParams(400, 100))
        val swipe = SSwipeCoordinatorLayout(activity, attrs)
        parent.addView(swipe, FrameLayout.LayoutParams(400, 100))
        activity.setContentView(parent, ViewGroup.LayoutParams(400, 100))
        idle()
        // Once laid out, draggableView sits inside swipeLayout, the view whose translationX the
        // drags move.
        assertEquals(swipe.swipeLayout, swipe.draggableView!!.parent)
        var moves = 0
        // Counts the starts of movement; the close() below must not add to it.
        swipe.swipeListener = object : SSwipeListener { override fun onStartedMoving() { moves++ } }
        // A slow drag by [dx] from the middle; on release the view settles on the nearest anchor.
        fun drag(dx: Float) {
            swipe.touch(MotionEvent.ACTION_DOWN, 200f, 50f, 0)
            swipe.touch(MotionEvent.ACTION_MOVE, 200f + dx / 2, 50f, 100)
            swipe.touch(MotionEvent.ACTION_MOVE, 200f + dx, 50f, 200)
            // Holding still for a second before lifting keeps the gesture slow, so only where the
            // finger stopped counts.
            swipe.touch(MotionEvent.ACTION_MOVE, 200f + dx, 50f, 1200)
            swipe.touch(MotionEvent.ACTION_UP, 200f + dx, 50f, 1200)
            // Half a second of fake time lets the settle animation end before translationX is
            // read.
            idle(500)
        }
        // At rest the right view is pushed out by 60, half of its 120 width.
        assertEquals(60f, right.translationX, 0.5f)
        drag(60f)
        // A 60 px drag to the right lands on 80, the left view's width.
        assertEquals(80f, swipe.swipeLayout.translationX, 0.5f)
        assertTrue(swipe.isOpen)
        assertEquals(0f, left.translationX, 0.5f)
        // One drag, one start of movement.
        assertEquals(1, moves)
        swipe.close()
        // close() animates back, so fake time must pass before the position reads 0.
        idle(500)
        assertEquals(0f, swipe.swipeLayout.translationX, 0.5f)
        assertFalse(swipe.isOpen)
        assertEquals(1, moves)
        drag(-100f)
        // 100 px to the left settles at -120, the right view's full width, while the right view
        // slides from 60 to 0.
        assertEquals(-120f, swipe.swipeLayout.translationX, 0.5f)
        assertEquals(0f, right.translationX, 0.5f)
        assertEquals(2, moves)
        // Checked without idling: reset() puts the foreground and the right view back at once.
        swipe.reset()
        assertEquals(0f, swipe.swipeLayout.translationX, 0.5f)
        assertEquals(60f, right.translationX, 0.5f)
    }

    @Test
    fun swipeDetectorHandsFlingsToItsListener() {
        val view = View(launch(Activity::class.java))
        val swipes = mutableListOf<SwipeGestureListener.Direction>()
        // Only constructed here; the flings dispatched to view reaching the listener show it hooks
        // itself onto the view.
        SwipeDetector(view, object : SwipeGestureListener() {
            override fun onSwipe(direction: SwipeGestureListener.Direction) = swipes.add(direction)
        })
        // Each fling starts at (200, 200) and lasts 100 ms of event time, passing half way at 50
        // ms.
        fun fling(dx: Float, dy: Float) {
            view.touch(MotionEvent.ACTION_DOWN, 200f, 200f, 1000)
            view.touch(MotionEvent.ACTION_MOVE, 200f + dx / 2, 200f + dy / 2, 1050)
            view.touch(MotionEvent.ACTION_UP, 200f + dx, 200f + dy, 1100)
        }
        fling(300f, 10f)
        // Screen y grows downward, so -300 in y reads as UP.
        fling(-10f, -300f)
        // Only 20 px in 100 ms: no direction comes of it, which is why the list ends with two
        // entries.
        fling(20f, 5f)
        assertEquals(listOf(SwipeGestureListener.Direction.RIGHT, SwipeGestureListener.Direction.UP), swipes)
    }

    @Test
    fun locationFinderDeliversAFixAndIgnoresARepeatWithinAMinute() {
        val activity = launch(SFragmentActivity::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fixes = mutableListOf<Pair<Double, Double>>()
        val finder = LocationFinder(activity)
        assertTrue(finder.getLocation { lat, lng, _ -> fixes.add(lat to lng) })
        // The location is stamped with the provider the manager picks as best for an empty
        // Criteria.
        shadowOf(manager).simulateLocation(Location(manager.getBestProvider(Criteria(), false)).apply {
            latitude = 41.93
            longitude = 2.25
        })
        // Runs pending main-looper work so the location reaches the callback before the check.
        idle()
        assertEquals(listOf(41.93 to 2.25), fixes)
        // Asked again straight away, getLocation returns false and its callback never runs,
        // leaving one entry.
        assertFalse(finder.getLocation { _, _, _ -> fixes.add(0.0 to 0.0) })
        assertEquals(1, fixes.size)
    }

    @Test
    fun dateHelpersKeepTheirRules() {
        // Friday 15 March 2024, 10:00:00 local time, milliseconds cleared so the equality checks
        // are exact.
        val day = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 15, 10, 0, 0); set(Calendar.MILLISECOND, 0) }.time
        val start = day.copy()
        // cloneAdding leaves day untouched, so start still equals day on the next line.
        val nextDay = day.cloneAdding(1, Calendar.DAY_OF_MONTH)
        assertEquals(start, day)
        // add changes day in place and returns the same object, making it 16 March 2024, a
        // Saturday.
        assertSame(day, day.add(1, Calendar.DAY_OF_MONTH))
        assertEquals(nextDay, day)
        assertEquals(Calendar.SATURDAY, day.weekDay)
        // 90000 ms is 1 min 30 s; 3723000 ms is 1 h 2 min 3 s and gains an hour field, which 90000
        // ms lacks.
        assertEquals("01:30", 90000.fromMillisecondstoMinutesSeconds())
        assertEquals("01:02:03", 3723000L.fromMillisecondstoMinutesSeconds())
        // Zero yields the placeholder passed in.
        assertEquals("--", 0.fromMillisecondstoMinutesSeconds("--"))
        val nextYear = start.cloneAdding(1, Calendar.YEAR)
        // Five hours later is still 15 March; day, now 16 March, shares month and year with start.
        assertTrue(start.sameDay(start.cloneAdding(5, Calendar.HOUR_OF_DAY)) && start.sameMonth(day) && start.sameYear(day))
        // nextYear is 15 March 2025, so all three checks are false, as is a null argument.
        assertFalse(start.sameDay(nextYear) || start.sameMonth(nextYear) || start.sameYear(nextYear) || start.sameDay(null))
        // Both ends count as between, and day lies inside.
        assertTrue(start.between(start, nextYear) && nextYear.between(start, nextYear) && day.between(start, nextYear))
        // One second before start is outside, and a null receiver gives false rather than an
        // error.
        assertFalse(start.cloneAdding(-1, Calendar.SECOND).between(start, nextYear) || (null as Date?).between(start, nextYear))
        // Two days less 1 ms is 172799999 ms, which truncates to 1 day.
        assertEquals(1L, (2.daysToMs - 1).msToDays)
        // 30 days is 2592000000 ms, beyond Int's 2147483647, so daysToMs has to yield a Long.
        assertEquals(30L * 86400000, 30.daysToMs)
        // A short pattern reads the date that a full timestamp starts with; full patterns read it all.
        val june = Calendar.getInstance().apply { clear(); set(2025, Calendar.JUNE, 14) }.time
        assertEquals(june, "20250614000000".toDate("yyyyMMdd"))
        // Lacking an offset, the text is read by the plain pattern as 10:30 local time, 630
        // minutes after midnight.
        assertEquals(june.cloneAdding(630, Calendar.MINUTE), "20250614103000".toDate("yyyyMMddHHmmssZ", "yyyyMMddHHmmss"))
        // With +0200 the offset is honoured: 10:30+02:00 is 08:30 UTC on 14 June 2025, the same
        // instant in any test time zone.
        assertEquals(1749889800000L, "20250614103000+0200".toDate("yyyyMMddHHmmssZ", "yyyyMMddHHmmss")!!.time)
    }

    @Test
    fun fileHelpersWriteCopyOpenAndPost() {
        val text = File(app.filesDir, "nota.txt")
        text.write("primer text")
        // The second write replaces the first text entirely instead of appending.
        text.write("segon")
        assertEquals("segon", text.readText())
        val pdf = File(app.filesDir, "document.pdf")
        // Copies the content unchanged; the .pdf name alters nothing.
        text.copy(pdf)
        assertEquals("segon", pdf.readText())
        // The byte overload overwrites too; holding three plain bytes, pdf can get its part type
        // below only from its name.
        pdf.write(byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), pdf.readBytes())

        val activity = launch(Activity::class.java)
        activity.openPdf(pdf)
        // The shadow records the started intent instead of launching anything.
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/pdf", open.type)
        // The file goes out as a content URI under the package name plus .provider, with read
        // access granted to the viewer.
        assertEquals("${app.packageName}.provider", open.data!!.authority)
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The field name defaults to the file name; the second call overrides only the name, and
        // filename stays the file's own.
        assertEquals("form-data; name=\"nota.txt\"; filename=\"nota.txt\"", text.toPart(app).headers!!["Content-Disposition"])
        assertEquals("form-data; name=\"fitxer\"; filename=\"nota.txt\"", text.toPart(app, "fitxer").headers!!["Content-Disposition"])
        // The part's type follows the file's extension.
        assertEquals(listOf("text/plain", "application/pdf"), listOf(text, pdf).map { it.toPart(app).body.contentType().toString() })
    }

    @Test
    fun replaceFragmentSwapsTheContainerWithoutBackStack() {
        val activity = launch(FragmentActivity::class.java)
        activity.setContentView(FrameLayout(activity).apply { id = R.id.text })
        val second = Fragment()
        // The first fragment goes in with tag primer; the second replaces it with fade animations.
        activity.supportFragmentManager.replaceFragment(R.id.text, Fragment(), "primer")
        activity.supportFragmentManager.replaceFragment(R.id.text, second, "segon", android.R.anim.fade_in, android.R.anim.fade_out)
        // Runs pending main-looper work so both transactions have taken effect.
        idle()
        assertSame(second, activity.supportFragmentManager.findFragmentById(R.id.text))
        assertNull(activity.supportFragmentManager.findFragmentByTag("primer"))
        // The replaced fragment is gone by tag, and no back-stack entry was recorded.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun convertersAndDistancesGiveWhatTheirCommentsState() {
        val converters = Converters()
        // An element containing a space survives the round trip.
        assertEquals(listOf("a", "b c"), converters.toStringList(converters.fromStringList(listOf("a", "b c"))))
        // A null list is stored as the text null, not as a null value.
        assertEquals("null", converters.fromStringList(null))
        val here = LatLng(41.0, 2.0)
        // One degree of latitude along the 2° E meridian is about 111170 m; both helpers must
        // agree with it to within 50 m.
        assertEquals(111170f, here.distance(LatLng(42.0, 2.0)), 50f)
        assertEquals(111170f, here.plainDistance(LatLng(42.0, 2.0)), 50f)
        // A point's distance to itself is exactly zero.
        assertEquals(0f, here.plainDistance(here))
    }
}
