/*
 * Lists the menu modules held in menuConfig and routes a tap to the screen for that item's module
 * string. menuConfig must already be filled (getMenu sets it) before onCreate reads it. onClick
 * passes the item's id and title to each destination. News items first make a server round trip
 * through newsConfig, whose answer picks between the categories screen and the news list.
 */
package com.alletia.mobappi.activities

import android.content.Intent
import android.os.Bundle
import com.alletia.mobappi.R
import com.alletia.mobappi.activities.about.AboutActivity
import com.alletia.mobappi.activities.calendar.CalendarActivity
import com.alletia.mobappi.activities.news.NewsCategoriesActivity
import com.alletia.mobappi.activities.news.NewsListActivity
import com.alletia.mobappi.activities.notifications.openNotifications
import com.alletia.mobappi.activities.places.openPlacesActivity
import com.alletia.mobappi.activities.reports.openReportsActivity
import com.alletia.mobappi.activities.social.openSocial
import com.alletia.mobappi.adapters.MenuAdapter
import com.alletia.mobappi.datamanager.newsConfig
import com.alletia.mobappi.helpers.dialog
import com.alletia.mobappi.helpers.menuConfig
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.mobappi.objects.smenu.MenuModule
import com.alletia.skotlinextensions.positive
import com.alletia.stoppodroid.game.WelcomeActivity
import kotlinx.android.synthetic.main.activity_menu.*

class MenuActivity : MobappiActivity(), MenuAdapter.MenuItemListener {

    // Lazy, so the adapter is built on first use in onCreate, with this activity as its click
    // listener.
    private val mAdapter: MenuAdapter by lazy { MenuAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        list.adapter = mAdapter
        // menuConfig is read only here, so a later getMenu that replaces it does not reach this
        // list until the activity is created again.
        mAdapter.items = menuConfig.menuItems
    }

    /**
     * Opens the module of the item, with the item's id as the module and its title.
     */
    override fun onClick(item: MenuModule) {
        // Matching is on the exact module string, and the when has no else branch, so an unlisted
        // module string makes the tap do nothing.
        when (item.module) {
            "smodnews" -> openNews(item)
            "smodagenda" -> startActivity(Intent(this, CalendarActivity::class.java)
                    .putExtra(CalendarActivity.KEY_MODULE, item.id)
                    .putExtra(CalendarActivity.KEY_TITLE, item.title))
            "smodplaces" -> openPlacesActivity(item.id, item.title)
            "smodreports" -> openReportsActivity(item.id, item.title)
            "smodsocial" -> openSocial(item.id, item.title)
            "smodabout" -> AboutActivity.open(this, item.title, item.id)
            "smodpushnotifications" -> openNotifications(item.title)
            "smodwebview" -> WebViewActivity.open(this, item.urlWS, item.title)
            "radio" -> startActivity(RadioActivity::class.java)
            "game" -> startActivity(WelcomeActivity::class.java)
        }
    }

    /**
     * The news config decides the route: categories without a tab bar get the categories screen
     * first; otherwise the list opens, with its category tabs when it has them.
     */
    private fun openNews(item: MenuModule) {
        // The callback arrives on the main thread through Retrofit's callbackExecutor, so it can
        // show a dialog or start an activity directly.
        newsConfig(item.id) { isError, message, config ->
            if (isError || config == null) {
                dialog().setMessage(message).positive(R.string.ok).show()
            } else {
                // Example: hasCategories true and isTabbarCategories false opens
                // NewsCategoriesActivity; categories shown as tabs, or no categories at all, open
                // NewsListActivity.
                val target = if (config.hasCategories && !config.isTabbarCategories) NewsCategoriesActivity::class.java else NewsListActivity::class.java
                // Both targets get the same extras. NewsCategoriesActivity copies them onward and
                // adds the chosen category's id and title, which overrides the empty title set
                // here.
                startActivity(Intent(this, target)
                        .putExtra(NewsListActivity.KEY_MODULE, item.id)
                        .putExtra(NewsListActivity.KEY_TITLE, item.title)
                        .putExtra(NewsListActivity.KEY_TABBAR, config.isTabbarCategories)
                        .putExtra(NewsListActivity.KEY_COLLECTION, config.isCollection)
                        .putExtra(NewsListActivity.KEY_HAS_CATEGORIES, config.hasCategories)
                        .putExtra(NewsListActivity.KEY_CATEGORY_TITLE, ""))
            }
        }
    }
}
