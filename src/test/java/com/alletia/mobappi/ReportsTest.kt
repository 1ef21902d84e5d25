/*
 * Walks the incident report wizard step by step: category, location as a map pin or a category's
 * web page, description, images and contact, then sending. It checks the fields and zipped images
 * the server received and the dialogs shown. pick() opens module 4 and chooses a category, and
 * next() presses the next button and settles. sent() counts sends so a test can tell whether one
 * went out. The second test also covers a refused send, recreation on any step, and a module whose
 * config fails.
 */
package com.alletia.mobappi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.activities.reports.ReportsActivity
import com.alletia.mobappi.fragments.reports.ReportsContactFragment
import com.alletia.mobappi.fragments.reports.ReportsImagesFragment
import com.alletia.mobappi.fragments.reports.ReportsLocationFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

class ReportsTest : AppTest() {
    private fun settle() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    /**
     * Number of requests the server has received on reports/send, or 0 before the first.
     */
    private fun sent() = server.received["reports/send"]?.size ?: 0

    /**
     * The controller is returned, not the activity, so a test can recreate it.
     */
    private fun wizard(module: Int) = Robolectric.buildActivity(ReportsActivity::class.java,
        Intent().putExtra(ReportsActivity.KEY_MODULE, module).putExtra(ReportsActivity.KEY_TITLE, "Incidències")).setup()
    private fun reports(module: Int) = wizard(module).get()

    private fun ReportsActivity.step(): Fragment = supportFragmentManager.findFragmentById(R.id.container)!!
    /**
     * Reads from the current step's view, so it must be called after the step it means is shown.
     */
    private fun ReportsActivity.field(id: Int) = step().requireView().findViewById<EditText>(id)
    private fun ReportsActivity.nextShown() = findViewById<View>(R.id.nextStep).visibility == View.VISIBLE
    private fun ReportsActivity.next() = findViewById<View>(R.id.nextStep).performClick().also { settle() }

    /**
     * False when the current step has no list, because the null child count never equals 3.
     */
    private fun ReportsActivity.categoriesListed() = step().view?.findViewById<RecyclerView>(R.id.list)?.childCount == 3

    /** Opens the wizard and picks the category at [index] once the served ones are listed; [first] runs on the next step at once. */
    private fun pick(index: Int, first: ReportsActivity.() -> Unit = {}) = reports(4).also { wizard ->
        waitUntil { settle(); wizard.categoriesListed() }
        wizard.step().requireView().findViewById<RecyclerView>(R.id.list).getChildAt(index).findViewById<View>(R.id.card).performClick()
        // Commits the fragment switch at once, so first() runs on the new step before any settle.
        wizard.supportFragmentManager.executePendingTransactions()
        wizard.first()
        settle()
    }

    private fun ReportsActivity.describe(text: String) = field(R.id.descripcio).setText(text).also { settle() }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    @Test
    fun categoryPinDescriptionImageContactAndSend() {
        // The layer button before the map is ready does nothing.
        val wizard = pick(0) { step().requireView().findViewById<View>(R.id.layerTypeBtn).performClick() }
        val location = wizard.step() as ReportsLocationFragment
        location.requireView().findViewById<View>(R.id.showMap).performClick()
        settle()
        var map: GoogleMap? = null
        // getMapAsync on the single SupportMapFragment hands the map back once it is ready.
        location.childFragmentManager.fragments.filterIsInstance<SupportMapFragment>().single().getMapAsync { map = it }
        waitUntil { settle(); map != null }
        // A long click places the report's pin at that point, later sent as lat and lon.
        map!!.onMapLongClickListener!!.onMapLongClick(LatLng(41.93, 2.255))
        settle()
        assertEquals(LatLng(41.93, 2.255), map!!.markers.single().position)

        wizard.next()
        // Text of only spaces and a newline is not enough to show the next button.
        wizard.describe(" \n ")
        assertTrue(!wizard.nextShown())
        wizard.describe("Fanal espatllat")
        assertTrue(wizard.nextShown())

        wizard.next()
        wizard.step().requireView().findViewById<View>(R.id.card1).performClick()
        // The first image card starts an ACTION_GET_CONTENT chooser for a result.
        val chooser = shadowOf(wizard).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val photo = Uri.parse("content://media/external/images/media/7")
        val bytes = "foto de prova".toByteArray()
        // The registered stream is what the app reads for this URI; receiveResult returns it as
        // the chooser's result.
        shadowOf(wizard.contentResolver).registerInputStream(photo, ByteArrayInputStream(bytes))
        shadowOf(wizard).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        settle()
        assertEquals(View.VISIBLE, wizard.step().requireView().findViewById<View>(R.id.deleteCard2).visibility)
        // A gallery's content URI, not made a file by the chooser, is reported too.
        val gallery = Uri.parse("content://media/external/images/media/8")
        shadowOf(wizard.contentResolver).registerInputStream(gallery, ByteArrayInputStream("segona foto".toByteArray()))
        (wizard.step() as ReportsImagesFragment).addImage(gallery)
        settle()
        assertEquals(View.VISIBLE, wizard.step().requireView().findViewById<View>(R.id.deleteCard3).visibility)

        // Contact: the required name and mail (SReports.json) are marked while empty, and nothing goes out.
        wizard.next()
        assertTrue(wizard.step() is ReportsContactFragment)
        // Pressing next with the contact fields empty must send nothing.
        val before = sent()
        wizard.next()
        repeat(5) { settle() }
        assertEquals(before, sent())
        // Only the name and mail fields get an error; the surname field does not.
        assertEquals(listOf(true, false, true), listOf(R.id.nom, R.id.cognom, R.id.mail).map { wizard.field(it).error != null })

        wizard.field(R.id.nom).setText("Anna")
        wizard.field(R.id.mail).setText("anna@example.org")
        wizard.next()
        waitUntil { settle(); sent() == before + 1 && ShadowDialog.getLatestDialog()?.isShowing == true }
        val report = server.received["reports/send"]!!.last()
        // Values arrive as strings; catid 1 belongs to category 0, and lat and lon are the
        // long-clicked point.
        assertEquals(mapOf("module" to "4", "catid" to "1", "strDesc" to "Fanal espatllat", "strName" to "Anna",
            "strMail" to "anna@example.org", "lat" to "41.93", "lon" to "2.255"), report.filterKeys { it in setOf(
            "module", "catid", "strDesc", "strName", "strMail", "lat", "lon") })
        // The images arrive as one zip whose entries keep the order they were added: the chosen
        // photo, then the gallery one.
        ZipInputStream(ByteArrayInputStream(report["imgs"] as ByteArray)).use { zip ->
            assertTrue(zip.nextEntry != null)
            assertEquals(String(bytes), String(zip.readBytes()))
            assertTrue(zip.nextEntry != null)
            assertEquals("segona foto", String(zip.readBytes()))
        }
        assertEquals(wizard.getString(R.string.nova_incidencia_enviada_title), dialogText(R.id.title))
    }

    @Test
    fun categoryPageRefusedSendAndFailingConfigShowTheirMessages() {
        // A category with its own web page shows it in place of the pin.
        val wizard = pick(2)
        // The location step's only child fragment holds the category's page.
        val page = (wizard.step() as ReportsLocationFragment).childFragmentManager.fragments.single().requireView()
        // Depth-first search of the view tree for the first WebView.
        fun ViewGroup.web(): WebView? = children.firstNotNullOfOrNull { it as? WebView ?: (it as? ViewGroup)?.web() }
        assertEquals("https://www.example.org/tramits", shadowOf((page as ViewGroup).web()!!).lastLoadedUrl)
        assertEquals(View.GONE, wizard.step().requireView().findViewById<View>(R.id.showMap).visibility)
        assertTrue(!wizard.nextShown())

        // A send the server refuses shows its message in the error dialog.
        shadowOf(wizard).clickMenuItem(R.id.action_next)
        // The toolbar's next action moves on even though the next button is hidden.
        settle()
        wizard.describe("Tràmit")
        wizard.next()
        wizard.next()
        // A name of one space makes the server refuse the send with its own message.
        wizard.field(R.id.nom).setText(" ")
        wizard.field(R.id.mail).setText("anna@example.org")
        wizard.next()
        waitUntil { settle(); ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(wizard.getString(R.string.generic_error_title), dialogText(R.id.title))
        assertEquals("Falta el camp obligatori: strName", dialogText(R.id.message))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action).performClick()
        // Dismissing the error dialog keeps the wizard open for another try.
        assertTrue(!wizard.isFinishing)

        // Turning the device, on the first step or a later one, starts the wizard again.
        for (later in listOf(false, true)) {
            val turned = wizard(4)
            waitUntil { settle(); turned.get().categoriesListed() }
            // On the second pass a category is chosen and the wizard moves one step on before
            // recreating.
            if (later) turned.get().apply {
                step().requireView().findViewById<RecyclerView>(R.id.list).getChildAt(0).findViewById<View>(R.id.card).performClick()
                settle()
                next()
            }
            // Recreating as on a configuration change must bring back the category list with no
            // error dialog.
            turned.recreate()
            waitUntil { settle(); turned.get().categoriesListed() }
            repeat(5) { settle() }
            assertEquals(null, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text)
        }

        // A module whose config fails tells why.
        reports(99)
        waitUntil(3000) { settle(); ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Mòdul sense configuració", dialogText(android.R.id.message))
    }
}
