/*
 * Drives the news screens against the served content. It covers the paged list as list and as
 * grid, pull to refresh, the detail and its share intent, the category list and tab bar, and rows
 * rebound to other content. Rows are reached only through row, which scrolls and advances the main
 * looper until the position is bound, so each assertion reads a laid-out view. Two tests add items
 * to the server's JSON arrays and remove them in finally, so other tests keep seeing the original
 * 26 news and 3 categories.
 */
package com.alletia.mobappi

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alletia.mobappi.activities.news.NewsCategoriesActivity
import com.alletia.mobappi.activities.news.NewsDetailActivity
import com.alletia.mobappi.activities.news.NewsListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import com.alletia.mobappi.adapters.news.NewsCategoryAdapter
import com.alletia.mobappi.adapters.news.NewsNewGridAdapter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import java.util.Calendar
import java.util.concurrent.TimeUnit

class NewsTest : AppTest() {
    /**
     * Every news intent targets module 1 with the title Notícies; the flags pick category screen,
     * tab bar or grid, and the category title is left empty.
     */
    private fun newsIntent(cls: Class<*>, categories: Boolean = false, tabbar: Boolean = false, grid: Boolean = false) =
        Intent(app(), cls).putExtra(NewsListActivity.KEY_MODULE, 1).putExtra(NewsListActivity.KEY_TITLE, "Notícies")
            .putExtra(NewsListActivity.KEY_HAS_CATEGORIES, categories).putExtra(NewsListActivity.KEY_TABBAR, tabbar)
            .putExtra(NewsListActivity.KEY_COLLECTION, grid).putExtra(NewsListActivity.KEY_CATEGORY_TITLE, "")

    /** Scrolls to [position] as the user would and gives its row once laid out. */
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        lateinit var row: View
        // Retries until the view holder for position exists, advancing the looper between tries.
        waitUntil {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            list.findViewHolderForAdapterPosition(position)?.itemView?.also { row = it } != null
        }
        return row
    }

    /** Scrolls down row by row, as a finger does, so rows coming into view bind. */
    private fun scrollDown(list: RecyclerView, to: Int) = (0..to).forEach { row(list, it) }

    private fun title(row: View) = row.findViewById<TextView>(R.id.title).text.toString()
    /**
     * Month and year of the test run, for example 06/2025, since the served dates fall in the
     * current month.
     */
    private val thisMonth = "%tm/%<tY".format(Calendar.getInstance())

    @Test
    fun listPagesRefreshesAndOpensDetailWithShare() {
        var detailIntent: Intent? = null
        // Runs once as a list and once as a grid; detailIntent keeps the grid pass's intent for
        // the detail checks after the loop.
        for (grid in listOf(false, true)) {
            val news = Robolectric.buildActivity(NewsListActivity::class.java, newsIntent(NewsListActivity::class.java, grid = grid)).setup().get()
            val list = news.findViewById<RecyclerView>(R.id.list)
            // The first page holds 24 of the 26 news, the newest first.
            waitUntil { list.adapter!!.itemCount == 24 }
            assertEquals("Notícia 26: Esports", title(row(list, 0)))
            scrollDown(list, 17)
            // Reaching row 17 brings in the second page with the last 2.
            waitUntil { list.adapter!!.itemCount == 26 }
            // Pull to refresh starts again from the first page; scrolling then asks for the second.
            val swipe = news.findViewById<SwipeRefreshLayout>(R.id.swipe)
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            // The listener came from the private mListener field because no public call makes the
            // layout fire it; onRefresh runs as a real pull would.
            waitUntil { !swipe.isRefreshing }
            // Refreshing drops the second page, back to 24.
            assertEquals(24, list.adapter!!.itemCount)
            scrollDown(list, 17)
            waitUntil { !swipe.isRefreshing }
            assertEquals(26, list.adapter!!.itemCount)
            // Grid cards show the date as day/month/year.
            if (grid) assertEquals("26/$thisMonth", row(list, 0).findViewById<TextView>(R.id.date).text)
            row(list, 2).performClick()
            detailIntent = nextStarted(news)
            // The third row opens the detail for id 124, checked below as Notícia 24.
            assertEquals(124, detailIntent!!.getIntExtra(NewsDetailActivity.KEY_NEWS_ID, 0))
        }
        val detail = Robolectric.buildActivity(NewsDetailActivity::class.java, detailIntent).setup().get()
        waitUntil { detail.findViewById<TextView>(R.id.newsTitle).text.isNotEmpty() }
        assertEquals("Notícia 24: Actualitat", detail.findViewById<TextView>(R.id.newsTitle).text)
        // The detail date adds the time to day/month/year.
        assertEquals("24/$thisMonth 09:00", detail.findViewById<TextView>(R.id.date).text)
        // The body reaches the WebView as HTML through loadDataWithBaseURL.
        assertTrue(shadowOf(detail.findViewById<WebView>(R.id.content)).lastLoadDataWithBaseURL.data
            .contains("<p>Text complet de la notícia 24.</p>"))
        shadowOf(detail).clickMenuItem(R.id.menu_share)
        val share = nextStarted(detail)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // Shared text is the title, a newline, the article URL, a space, newline and space, then
        // the app's share message.
        assertEquals("Notícia 24: Actualitat\nhttps://www.example.org/noticies/24 \n " + detail.getString(R.string.news_share_message),
            share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun categoriesLeadToTheirNewsAsListOrTabs() {
        val intent = newsIntent(NewsCategoriesActivity::class.java, categories = true)
        // The categories screen must be declared in the manifest for the intent to resolve.
        assertNotNull(app().packageManager.resolveActivity(intent, 0))
        val categories = Robolectric.buildActivity(NewsCategoriesActivity::class.java, intent).setup().get()
        val list = categories.findViewById<RecyclerView>(R.id.list)
        waitUntil { list.adapter!!.itemCount == 3 }
        row(list, 1).performClick()
        // The second category starts a news list for Cultura, built here from the intent it
        // started.
        val culture = Robolectric.buildActivity(NewsListActivity::class.java, nextStarted(categories)).setup().get()
        val cultureNews = culture.findViewById<RecyclerView>(R.id.list)
        // Cultura holds 9 news, the latest being Notícia 25.
        waitUntil { cultureNews.adapter!!.itemCount == 9 }
        assertEquals("Cultura", culture.findViewById<TextView>(R.id.categoryName).text)
        assertEquals("Notícia 25: Cultura", title(row(cultureNews, 0)))

        val tabs = Robolectric.buildActivity(NewsListActivity::class.java,
            newsIntent(NewsListActivity::class.java, categories = true, tabbar = true)).setup().get()
        val bar = tabs.findViewById<RecyclerView>(R.id.categoriesList)
        val tabNews = tabs.findViewById<RecyclerView>(R.id.list)
        waitUntil { bar.adapter!!.itemCount == 3 }
        // The first tab's name is drawn in a colour other than the bar's background.
        assertNotEquals((bar.background as ColorDrawable).color, row(bar, 0).findViewById<TextView>(R.id.category_name).currentTextColor)
        row(bar, 2).performClick()
        // Tab 2 holds 9 news from Notícia 26 on; with Cultura's 9 and the 8 of tab 0 they make up
        // all 26.
        waitUntil { tabNews.adapter!!.itemCount == 9 }
        assertEquals("Notícia 26: Esports", title(row(tabNews, 0)))
        row(bar, 0).performClick()
        // The list swaps content after the click, so the test waits for the new first title before
        // counting 8.
        waitUntil { title(row(tabNews, 0)) == "Notícia 24: Actualitat" }
        assertEquals(8, tabNews.adapter!!.itemCount)
    }

    @Test
    fun categoriesPageAndRecycledRowsShowOnlyTheirOwnContent() {
        // 27 categories, the fourth with a banner: the list asks for the second page as it scrolls.
        val served = server.content.getAsJsonArray("news/categories")
        // Ids 10 to 33 are 24 copies of the first category, 27 with the 3 served; id 10, fourth in
        // the list, gets a banner from the local server.
        val added = (10 until 34).map { id -> served[0].asJsonObject.deepCopy().apply { addProperty("id", id)
            addProperty("strTitle", "Categoria $id"); if (id == 10) addProperty("strUrlBanner", "http://localhost:${server.port}/banner.png") } }
        added.forEach { served.add(it) }
        // The served array is shared with other tests, so the copies go in finally even when an
        // assertion fails.
        try {
            val categories = Robolectric.buildActivity(NewsCategoriesActivity::class.java,
                newsIntent(NewsCategoriesActivity::class.java, categories = true)).setup().get()
            val list = categories.findViewById<RecyclerView>(R.id.list)
            waitUntil { list.adapter!!.itemCount == 24 }
            scrollDown(list, 20)
            // After the first 24, scrolling to row 20 asks for the remaining 3.
            waitUntil { list.adapter!!.itemCount == 27 }
            // A row that showed the banner, bound again to a plain category, shows its title.
            val adapter = list.adapter as NewsCategoryAdapter
            // Made outside the list so the test alone chooses what it binds: position 3 with the
            // banner, then position 0 without.
            val row = adapter.onCreateViewHolder(list, 0)
            adapter.onBindViewHolder(row, 3)
            adapter.onBindViewHolder(row, 0)
            // After the rebind the title is visible and the banner container gone, so nothing from
            // position 3 remains.
            assertEquals(listOf(View.VISIBLE, View.GONE), listOf(row.b.title.visibility, row.b.constraintBg.visibility))
        } finally {
            added.forEach { served.remove(it) }
        }

        // A grid card still loading its picture, bound again as a text-only card, stays without one.
        val news = Robolectric.buildActivity(NewsListActivity::class.java, newsIntent(NewsListActivity::class.java, grid = true)).setup().get()
        val grid = news.findViewById<RecyclerView>(R.id.list)
        waitUntil { grid.adapter!!.itemCount == 24 }
        val cards = grid.adapter as NewsNewGridAdapter
        // A real 9 by 7 PNG encoded in memory, so the picture can be decoded.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(9, 7, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Only the first item gets a thumbnail, given as an inline data URL so no network is
        // involved.
        cards.items = cards.items.mapIndexed { i, item -> if (i == 0) item.copy(strUrlThumb = "data:image/png;base64," + Base64.getEncoder().encodeToString(png)) else item }
        // The holder the list already bound to position 0 is rebound by hand.
        val card = grid.findViewHolderForAdapterPosition(0) as NewsNewGridAdapter.ViewHolder
        cards.onBindViewHolder(card, 0)
        // Rebound to position 4 while the picture for position 0 may still be loading.
        cards.onBindViewHolder(card, 4)
        // Twenty rounds advance the looper by 1 s and sleep 0.5 s of real time, giving a late
        // picture time to arrive before the check.
        repeat(20) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(25) }
        assertNull(card.b.image.drawable)
    }

    @Test
    fun detailShowsTheYearOfLateDecemberAndSharesAnyTitle() {
        // Builds a detail for news id in module 1.
        fun detail(id: Int) = Robolectric.buildActivity(NewsDetailActivity::class.java, Intent(app(), NewsDetailActivity::class.java)
            .putExtra(NewsDetailActivity.KEY_NEWS_ID, id).putExtra(NewsDetailActivity.KEY_MODULE, 1)).setup().get()
        // Share waits for the detail; one that fails tells why.
        val missing = detail(999)
        shadowOf(missing).clickMenuItem(R.id.menu_share)
        // The failed load shows a dialog naming the missing id.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("No s'ha trobat l'element 999", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        shadowOf(missing).clickMenuItem(R.id.menu_share)
        // A second share after the failure starts nothing.
        assertNull(nextStarted(missing))
        val news = server.content.getAsJsonArray("news")
        // 31 December 2024 falls in the first week of 2025, so the shown year tells calendar year
        // apart from week-based year; the title's percent sign must come through verbatim.
        val late = news[0].asJsonObject.deepCopy().apply { addProperty("id", 199); addProperty("strDate", "20241231120000")
            addProperty("strTitle", "Bonificació del 50% en la taxa d'escombraries") }
        // Added for this test only and removed in finally.
        news.add(late)
        try {
            val shown = detail(199)
            waitUntil { shown.findViewById<TextView>(R.id.newsTitle).text.isNotEmpty() }
            assertEquals("31/12/2024 12:00", shown.findViewById<TextView>(R.id.date).text)
            shadowOf(shown).clickMenuItem(R.id.menu_share)
            // The URL comes from the copied first item, since only id, date and title were
            // changed.
            assertEquals("Bonificació del 50% en la taxa d'escombraries\n${late["strUrl"].asString} \n " + shown.getString(R.string.news_share_message),
                nextStarted(shown)!!.getStringExtra(Intent.EXTRA_TEXT))
        } finally {
            news.remove(late)
        }
    }
}
