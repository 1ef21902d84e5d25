/*
 * Robolectric test of WebViewActivity, opened from a MenuActivity through its open helper with the
 * intent that the menu started. It checks the URL that was loaded and the action bar title, that
 * the loading view stays visible until progress reaches 100, that the home menu item loads the
 * first address again and shows the loading view, and that back finishes the activity.
 */
package com.alletia.mobappi

import android.view.View
import android.webkit.WebView
import com.alletia.mobappi.activities.MenuActivity
import com.alletia.mobappi.activities.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WebPageTest : AppTest() {
    @Test
    fun pageLoadsWithItsTitleHomeReloadsAndBackLeaves() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        WebViewActivity.open(menu, "https://www.example.org/", "Web municipal")
        val web = Robolectric.buildActivity(WebViewActivity::class.java, nextStarted(menu)).setup().get()
        val page = web.findViewById<WebView>(R.id.webview)
        val loading = web.findViewById<View>(R.id.loading)
        assertEquals("https://www.example.org/", shadowOf(page).lastLoadedUrl)
        assertEquals("Web municipal", web.supportActionBar!!.title)
        assertEquals(View.VISIBLE, loading.visibility)
        // Robolectric's WebView fetches nothing, so the test reports full progress by calling the
        // chrome client itself.
        shadowOf(page).webChromeClient.onProgressChanged(page, 100)
        assertEquals(View.GONE, loading.visibility)
        // A link followed inside the page; the home item goes back to the first page.
        page.loadUrl("https://www.example.org/tramits")
        shadowOf(web).clickMenuItem(R.id.webHome)
        assertEquals("https://www.example.org/", shadowOf(page).lastLoadedUrl)
        assertEquals(View.VISIBLE, loading.visibility)
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }
}
