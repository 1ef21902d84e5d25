/*
 * Drives the places map screen under Robolectric against the test server's served places, checking
 * pins, the info panel, the category filter, list distances, panel closing and how a module
 * without config is handled. places() grants fine location and builds the activity for a module.
 * loaded() waits for module 3's four markers and list rows. tap() calls the map's marker click
 * listener directly and then settles. The module 33 test adds rows to the shared server content
 * and always removes them in its finally block, so later tests see the tables unchanged.
 */
package com.alletia.mobappi

import android.Manifest
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.content.DialogInterface
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.activities.places.MapActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import com.google.gson.Gson
import java.util.concurrent.TimeUnit

class PlacesTest : AppTest() {
    /**
     * Tapping this pin shows the panel titled "Ajuntament"; it is also the simulated user
     * location, so that place's distance reads 0.00 Km.
     */
    private val ajuntament = LatLng(41.9301, 2.2545)
    /**
     * The two pins left after choosing filter item 2, already in ascending latitude (41.9275
     * before 41.935), so they compare directly with pins().
     */
    private val parcs = listOf(LatLng(41.9275, 2.2588), LatLng(41.935, 2.261))
    /**
     * All four pins of module 3, compared after sorting because marker creation order is not
     * asserted.
     */
    private val all = listOf(ajuntament, LatLng(41.9322, 2.2501)) + parcs

    /**
     * Runs main-looper tasks due in the next 100 ms, advancing the clock, so work posted by a UI
     * action has run before the next check.
     */
    private fun settle() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    /**
     * The permission is granted before the activity is built, and setup() takes the activity
     * through create, start and resume with the module and title extras.
     */
    private fun places(module: Int): MapActivity {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return Robolectric.buildActivity(MapActivity::class.java,
            Intent().putExtra(MapActivity.KEY_MODULE, module).putExtra(MapActivity.KEY_TITLE, "Llocs")).setup().get()
    }

    /**
     * Both counts must reach four, because markers and adapter rows are filled separately; five
     * more settles let work posted after the data arrives finish.
     */
    private fun loaded() = places(3).also { map ->
        waitUntil { settle(); (map.googleMap?.markers?.size ?: 0) >= 4 && map.mAdapter.itemCount >= 4 }
        repeat(5) { settle() }
    }

    /**
     * Sorting by latitude makes comparisons independent of the order markers were added.
     */
    private fun GoogleMap.pins() = markers.map { it.position }.sortedBy { it.latitude }
    /**
     * The marker is matched by exact LatLng equality; it throws if no marker or no click listener
     * exists.
     */
    private fun MapActivity.tap(position: LatLng) = googleMap!!.run { onMarkerClickListener!!.onMarkerClick(markers.first { it.position == position }) }
        .also { settle() }
    /**
     * The id is searched inside infoLayout only; GONE and INVISIBLE both count as not shown.
     */
    private fun MapActivity.shows(id: Int) = findViewById<View>(R.id.infoLayout).findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun pinsWithCategoryIconsPanelFilterAndDistances() {
        val map = loaded()
        val pins = map.googleMap!!
        assertEquals(all.sortedBy { it.latitude }, pins.pins())

        map.tap(ajuntament)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.infoContainer).visibility)
        assertEquals("Ajuntament", map.findViewById<View>(R.id.infoLayout).findViewById<TextView>(R.id.title).text)
        // Mail, phone and web buttons are all shown for this place and, below, all hidden for the
        // park, which has none of them.
        assertEquals(listOf(true, true, true), listOf(R.id.mail, R.id.phone, R.id.web).map { map.shows(it) })
        map.tap(parcs[0])
        assertEquals("Parc del Riu", map.findViewById<View>(R.id.infoLayout).findViewById<TextView>(R.id.title).text)
        assertEquals(listOf(false, false, false), listOf(R.id.mail, R.id.phone, R.id.web).map { map.shows(it) })

        // The category filter keeps the pins of the category chosen, with its icon.
        map.findViewById<View>(R.id.categoriesBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
        settle()
        assertEquals(parcs, pins.pins())
        // The two category icons are distinct bitmaps, so the per-marker assertSame below proves
        // the category-2 icon is used.
        assertNotSame(map.mapCategoryIcon[1], map.mapCategoryIcon[2])
        pins.markers.forEach { assertSame(map.mapCategoryIcon[2]!!, it.icon!!.bitmap) }
        // Titles are sorted because the adapter's order is not asserted; the list is filtered
        // along with the pins.
        assertEquals(listOf("Parc de la Serra", "Parc del Riu"), map.mAdapter.items.map { it.strTitle }.sorted())
        // Item 0 restores all places; the list check below expects four rows.
        map.findViewById<View>(R.id.categoriesBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        settle()

        // The list gives each place's distance once the user's location is known.
        shadowOf(map).clickMenuItem(R.id.toggle_view)
        settle()
        val list = map.findViewById<RecyclerView>(R.id.list)
        // Scrolling first binds the row, since findViewHolderForAdapterPosition returns null for
        // unbound positions.
        fun distance(title: String): String {
            val row = map.mAdapter.items.indexOfFirst { it.strTitle == title }
            list.scrollToPosition(row)
            settle()
            return list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(R.id.distance).text.toString()
        }
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(4, list.adapter!!.itemCount)
        // Before any location fix the distance text is empty.
        assertEquals("", distance("Ajuntament"))
        val manager = map.getSystemService(LocationManager::class.java)
        // With empty Criteria and enabledOnly false, getBestProvider picks a provider of the
        // shadow manager; the fix pushed there puts the user exactly at the Ajuntament pin.
        val provider = manager.getBestProvider(Criteria(), false)!!
        shadowOf(manager).simulateLocation(provider, Location(provider).apply { latitude = ajuntament.latitude; longitude = ajuntament.longitude })
        settle()
        assertEquals(String.format("%.2f Km", 0.0), distance("Ajuntament"))
        // Expected texts use String.format with the default locale. The other non-park place sits
        // at 41.9322, 2.2501: about 233 m north and 365 m west of the user, so about 433 m, shown
        // as 0.43.
        assertEquals(String.format("%.2f Km", 0.43), distance("Biblioteca"))
    }

    @Test
    fun gestureClosesThePanelAndAModuleWithoutConfigGivesTheMessage() {
        val map = loaded()
        val pin = map.googleMap!!.markers.first { it.position == ajuntament }
        map.tap(ajuntament)
        // While its panel is open, the tapped pin shows the default marker bitmap.
        assertSame(map.defaultMarkerIcon, pin.icon!!.bitmap)
        // The app's own camera moves keep the panel; a gesture closes it and gives the pin its icon back.
        map.googleMap!!.onCameraMoveStartedListener!!.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        // Ten settles give any delayed hide time to run before checking that the panel stayed
        // open.
        repeat(10) { settle() }
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.infoContainer).visibility)
        map.googleMap!!.onCameraMoveStartedListener!!.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
        repeat(10) { settle() }
        assertEquals(View.GONE, map.findViewById<View>(R.id.infoContainer).visibility)
        // After the gesture the pin gets its category-1 icon back.
        assertSame(map.mapCategoryIcon[1], pin.icon!!.bitmap)

        // Module 99 has no config served, so the screen must end in the error dialog.
        places(99)
        waitUntil { settle(); ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Mòdul sense configuració", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun retriedConfigMissingPinsAndASchemelessWebStillWork() {
        // Appends a deep copy of the table's first row with the given keys overwritten
        // (JsonObject.add replaces a member), so the new row keeps every other field of row 0.
        fun add(table: String, vararg values: Pair<String, Any>) = server.content.getAsJsonArray(table).let { rows ->
            rows.add(rows[0].asJsonObject.deepCopy().apply { values.forEach { (key, value) -> add(key, Gson().toJsonTree(value)) } })
        }
        // Module 33: its category pin does not download, and the config comes only on the retry.
        add("places/categories", "module" to 33, "id" to 9, "strUrlPinImg" to "file:///nonexistent/pin.png")
        // The web address has no scheme, so the web button must still cope.
        add("places", "module" to 33, "id" to 3301, "catid" to 9, "strTitle" to "Font Vella", "strUrl" to "www.example.org")
        // The finally block removes every module 33 row from all three tables, even if an
        // assertion fails.
        try {
            val map = places(33)
            // The first load finds no config row for module 33, which is why the dialog shows
            // before the retry.
            waitUntil { settle(); ShadowDialog.getLatestDialog()?.isShowing == true }
            // The config has no pin of its own either.
            add("places/config", "module" to 33, "strUrlPinImg" to "")
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            // The retry after the config row is added must draw exactly the one module 33 place.
            waitUntil { settle(); map.googleMap?.markers?.size == 1 }
            // The place copied from row 0 keeps its coordinates, which this tap expects to be the
            // Ajuntament pin's.
            map.tap(ajuntament)
            assertEquals("Font Vella", map.findViewById<View>(R.id.infoLayout).findViewById<TextView>(R.id.title).text)

            // checkActivities(true) makes startActivity throw when no activity resolves the
            // intent, so the web button must answer with the intent_app_not_found toast.
            shadowOf(app()).checkActivities(true)
            map.findViewById<View>(R.id.infoLayout).findViewById<View>(R.id.web).performClick()
            assertEquals(app().getString(R.string.intent_app_not_found), ShadowToast.getTextOfLatestToast())

            // The map redrawn under the open panel, then a gesture closes it.
            map.findViewById<View>(R.id.categoriesBtn).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            // The markers are redrawn by the filter choice while the panel is open, and the
            // gesture must still close it.
            map.googleMap!!.onCameraMoveStartedListener!!.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
            repeat(10) { settle() }
            assertEquals(View.GONE, map.findViewById<View>(R.id.infoContainer).visibility)
        } finally {
            // filter builds a separate list, so rows can be removed from the array while iterating
            // over it.
            listOf("places/config", "places/categories", "places").forEach { table ->
                server.content.getAsJsonArray(table).let { rows -> rows.filter { it.asJsonObject["module"].asInt == 33 }.forEach { rows.remove(it) } }
            }
        }
    }
}
