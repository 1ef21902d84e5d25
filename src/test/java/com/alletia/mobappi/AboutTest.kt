/*
 * Robolectric tests of AboutActivity against the data of the shared StubServer. open builds the
 * activity for a module number through its whole setup, and tabs reads the tab titles in order.
 * Each test then uses waitUntil until the network data has drawn the views. The first test checks
 * the about list, an item refresh, the video button, the contact rows, and the image preview with
 * back handling. The second test adds configurations for modules 61 to 63 to the server's content
 * and checks which tabs show, their order and the tab indicator.
 */
package com.alletia.mobappi

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.alletia.mobappi.activities.about.AboutActivity
import com.alletia.mobappi.adapters.AboutUsItemAdapter
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class AboutTest : AppTest() {
    private fun open(module: Int) = Robolectric.buildActivity(AboutActivity::class.java,
        Intent(app(), AboutActivity::class.java)
            .putExtra("title", "L'Ajuntament").putExtra("module", module)).setup().get()

    /**
     * getTabAt is non-null for every index below tabCount, so !! holds here.
     */
    private fun AboutActivity.tabs() = findViewById<TabLayout>(R.id.tabLayout).let { tabs ->
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun aboutAndContactTabsShowTheirItemsAndPreview() {
        // With module 6 the test expects both sections, about first.
        val about = open(6)
        waitUntil { about.tabs().size == 2 }
        assertEquals(listOf("Qui som", "Contacte"), about.tabs())

        // About: text, an image pager on the first item, a video button on the second.
        val items = about.findViewById<RecyclerView>(R.id.list)
        waitUntil { items.childCount > 0 }
        val first = items.getChildAt(0)
        // The text is compared after trim, so leading or trailing whitespace in the shown
        // description does not matter.
        assertEquals("La vila té mil anys d'història.", first.findViewById<TextView>(R.id.description).text.toString().trim())
        // The first item has two images in its pager and no video, so its play button must be
        // GONE.
        assertEquals(2, first.findViewById<ViewPager2>(R.id.images_pager).adapter!!.itemCount)
        assertEquals(View.GONE, first.findViewById<View>(R.id.play_button).visibility)
        // A refreshed item with the same id and a new title shows it.
        val adapter = items.adapter as AboutUsItemAdapter
        // copy keeps the item's id and changes only the first title, so the list must rebind that
        // row with the new text.
        adapter.items = adapter.items.mapIndexed { i, item -> if (i == 0) item.copy(strTitle = "Història nova") else item }
        waitUntil { items.getChildAt(0).findViewById<TextView>(R.id.title).text.toString() == "Història nova" }
        // A holder is null until its row is bound, so the list scrolls to the second row before
        // its holder is looked up.
        items.scrollToPosition(1)
        waitUntil { items.findViewHolderForAdapterPosition(1) != null }
        items.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.play_button).performClick()
        assertEquals("https://www.example.org/video.mp4", nextStarted(about).dataString)

        // Contact: rows in their fixed order (phones by their order), then the gallery.
        val rows = about.findViewById<LinearLayout>(R.id.linearLayout)
        // There are eight children: seven titled rows and, last, the gallery. The gallery has no
        // title view, so its lookup gives null.
        waitUntil { rows.childCount == 8 }
        assertEquals(listOf("Ajuntament", "Horari", "Web", about.getString(R.string.localitzacio_adreca_title),
            "Centraleta", "Urgències", "Informació", null),
            (0 until 8).map { rows.getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString() })

        // A tapped gallery image opens the preview on it; back closes the preview first.
        val gallery = rows.getChildAt(7).findViewById<RecyclerView>(R.id.list_images)
        waitUntil { gallery.childCount == 2 }
        // Tapping the second image must open the preview on index 1.
        gallery.getChildAt(1).performClick()
        val preview = about.findViewById<ViewPager2>(R.id.imagePreviewViewpager)
        assertEquals(View.VISIBLE, preview.visibility)
        assertEquals(1, preview.currentItem)
        // The first back only hides the preview and the activity stays; only the second back
        // finishes it.
        about.onBackPressed()
        assertEquals(View.GONE, preview.visibility)
        assertFalse(about.isFinishing)
        about.onBackPressed()
        assertTrue(about.isFinishing)
    }

    @Test
    fun tabsFollowTheConfig() {
        val configs = server.content.getAsJsonArray("about/config")
        // The server content is shared by every test in the run. The extra configurations are
        // added only while the array still has its single entry, so running this test again adds
        // no duplicates.
        if (configs.size() == 1) listOf(Triple(61, true, false), Triple(62, true, true), Triple(63, false, false)).forEach { (module, about, contact) ->
            configs.add(configs[0].deepCopy().asJsonObject.apply {
                // Each copy differs from the first entry only in module number, isAboutFirst set
                // to false and the two availability flags. So 61 has about only, 62 has both with
                // contact first, and 63 has neither.
                addProperty("module", module); addProperty("isAboutFirst", false); addProperty("isAboutAvailable", about)
                addProperty("isContactAvailable", contact)
            })
        }
        // The colour is read only when the indicator drawable is a ColorDrawable; otherwise it is
        // null.
        fun indicator(about: AboutActivity) = (about.findViewById<TabLayout>(R.id.tabLayout).tabSelectedIndicator as? ColorDrawable)?.color

        val contactFirst = open(62)
        waitUntil { contactFirst.tabs().size == 2 }
        assertEquals(listOf("Contacte", "Qui som"), contactFirst.tabs())
        // With two tabs the indicator has a colour; with a single tab it is TRANSPARENT, as the
        // next check shows.
        assertTrue(indicator(contactFirst) != Color.TRANSPARENT)

        val aboutOnly = open(61)
        waitUntil { aboutOnly.tabs().isNotEmpty() }
        assertEquals(listOf("Qui som"), aboutOnly.tabs())
        assertEquals(Color.TRANSPARENT, indicator(aboutOnly))

        // Neither section: no tabs, and the screen stays.
        val neither = open(63)
        // With no section there are no tabs to wait for, so the test waits until the progress view
        // is GONE.
        waitUntil { neither.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(emptyList<String>(), neither.tabs())
        assertFalse(neither.isFinishing)

        // A module without configuration shows the server's message.
        open(99)
        // The dialog is shown after the reply arrives, so the test waits for it before reading its
        // message.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Mòdul sense configuració",
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
