/*
 * Runs SocialActivity for module 5 against the served social items. One test checks the listed
 * titles and that a tap opens the item's URL. The other removes the service's table to get the
 * error dialog, restores it, and checks that the dialog's neutral button reloads the list.
 */
package com.alletia.mobappi

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alletia.mobappi.activities.social.SocialActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class SocialTest : AppTest() {
    private fun social() = Robolectric.buildActivity(SocialActivity::class.java, Intent(app(), SocialActivity::class.java)
        .putExtra(SocialActivity.KEY_MODULE, 5).putExtra(SocialActivity.KEY_ACTIVITY_TITLE, "Xarxes socials")).setup().get()

    /**
     * Titles of the bound rows, in child order.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }

    /**
     * Waits for the error dialog to show and returns it.
     */
    private fun failure(): AlertDialog {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun servedItemsShowAndATapOpensItsUrl() {
        val social = social()
        val list = social.findViewById<RecyclerView>(R.id.list)
        waitUntil { list.childCount == 3 }
        assertEquals("Xarxes socials", social.title)
        assertEquals(listOf("Facebook", "Instagram", "YouTube"), titles(list))
        list.getChildAt(1).performClick()
        // The tapped second item opens its URL with ACTION_VIEW.
        val open = nextStarted(social)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse("https://www.example.org/instagram"), open.data)
    }

    @Test
    fun failingServerGivesTheMessageAndRetryReloads() {
        // Without the table the server answers that the service is unknown.
        val table = server.content.remove("social")
        try {
            val first = social()
            val dialog = failure()
            assertEquals("Servei desconegut: social/list", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // The table is restored before the retry, so the reload can succeed.
            server.content.add("social", table)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            val list = first.findViewById<RecyclerView>(R.id.list)
            waitUntil { list.childCount == 3 }
            assertEquals(listOf("Facebook", "Instagram", "YouTube"), titles(list))
        } finally {
            // Adding the table again replaces the member, so the content ends with one entry
            // either way.
            server.content.add("social", table)
        }
    }
}
