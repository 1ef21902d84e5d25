/*
 * Shows notifications in a swipe-to-refresh list, opens "webview" notifications in a separate web
 * view activity, and previews a notification's image full-screen over the list. onCreate wires two
 * live sources: categories, whose emissions set the fetch filters, the menu item's visibility and
 * start a refresh, and notifications, whose emissions fill the adapter and toggle the empty state.
 * refresh only asks getNewNotifications for new data with the current filters; its callback does
 * not touch the adapter's items. The categories menu item may be created before or after
 * categories arrive, so both sides read categoryCount. openNotifications starts the screen with a
 * title extra.
 */
package com.alletia.mobappi.activities.notifications

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.ImagePagerAdapter
import com.alletia.mobappi.adapters.NotificationsAdapter
import com.alletia.mobappi.datamanager.getCategories
import com.alletia.mobappi.datamanager.getCategoriesLive
import com.alletia.mobappi.datamanager.getNewNotifications
import com.alletia.mobappi.datamanager.getNotificationsLive
import com.alletia.mobappi.datamanager.notificationFilters
import com.alletia.mobappi.datamanager.NotificationsLiveListener
import com.alletia.mobappi.datamanager.room.airlaunch.AirlaunchNotification
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.mobappi.objects.MobappiApplication
import com.alletia.sbaseobjects.SWebViewActivity
import com.alletia.sbaseobjects.SWebViewFragment
import com.alletia.skotlinextensions.elog
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.isVisible
import com.alletia.skotlinextensions.positive
import com.alletia.skotlinextensions.visible

class NotificationsActivity: MobappiActivity() {

    companion object {
        /**
         * Intent extra key written by openNotifications and read in onCreate; without it the
         * string resource title is used.
         */
        const val KEY_TITLE = "title"
    }

    /**
     * Stays "all" until the categories observer replaces it, so a pull-to-refresh before
     * categories arrive fetches with "all".
     */
    var filters = "all"

    /**
     * Assigned only in onCreateOptionsMenu; the categories observer checks isInitialized before
     * touching it.
     */
    lateinit var categoriesItem: MenuItem

    /** The categories last observed; they may arrive before the menu exists. */
    private var categoryCount = 0

    /**
     * Built on first access, which is the setAdapter call in onCreate; the listener handles text
     * taps and image taps.
     */
    val mAdapter: NotificationsAdapter by lazy {
        NotificationsAdapter(object: NotificationsAdapter.AirlaunchNotificationListener {
            override fun onClick(item: AirlaunchNotification) {
                // Only the "webview" code opens anything; taps on items with any other code do
                // nothing.
                when(item.code) {
                    "webview" -> {
                        val webviewIntent = Intent(this@NotificationsActivity, SWebViewActivity::class.java)
                        webviewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        val config = SWebViewFragment.Config(MobappiApplication.app)
                        config.statusbarColor = ContextCompat.getColor(MobappiApplication.app, R.color.colorPrimary)
                        config.backgroundColor = ContextCompat.getColor(MobappiApplication.app, R.color.colorPrimary)
                        config.backImage = R.drawable.arrow_back
                        config.txtColor = Color.WHITE
                        config.showUrl = true
                        config.showMenu = true
                        webviewIntent.putExtra("config", config)
                        webviewIntent.putExtra("webview_url", item.value)
                        // The three-argument overload with an options bundle needs API 16, so
                        // older devices use the two-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // A negative request code means no result is delivered back to this
                            // activity.
                            startActivityForResult(webviewIntent, -1, null)
                        } else {
                            startActivityForResult(webviewIntent, -1)
                        }
                    }
                }
            }

            override fun onClickImage(item: AirlaunchNotification) {
                // The pager gets a one-image list with this notification's urlImg and a no-op
                // callback, then jumps to page 0 without animation.
                findViewById<ViewPager2>(R.id.imagePreviewViewpager).adapter = ImagePagerAdapter(mContext, mutableListOf(item.urlImg)) { }
                findViewById<ViewPager2>(R.id.imagePreviewViewpager).setCurrentItem(0, false)
                findViewById<ViewPager2>(R.id.imagePreviewViewpager).visible()
                findViewById<View>(R.id.imagePreviewBackground).visible()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        // Context.getColor needs API 23; older versions fall back to the deprecated
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(getColor(R.color.colorPrimaryDark)))
        } else {
            @Suppress("DEPRECATION")
            supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorPrimaryDark)))
        }

        // Set up the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<SwipeRefreshLayout>(R.id.pulldown).setOnRefreshListener { refresh() }
        // The spinner shows at once and the empty state is hidden, so "no notifications" doesn't
        // show before any data arrives.
        findViewById<SwipeRefreshLayout>(R.id.pulldown).isRefreshing = true
        findViewById<Group>(R.id.emptyGroup).gone()

        findViewById<RecyclerView>(R.id.notificationList).adapter = mAdapter

        val title = intent?.extras?.getString(KEY_TITLE)
                ?: getString(R.string.airlaunch_notifications_title)
        this@NotificationsActivity.title = title

        // Each non-null emission updates the count, the menu item, the filters and then calls
        // refresh, so every category change triggers a new fetch. Example: one category hides the
        // menu item, two show it.
        getCategoriesLive { liveCategories->
            liveCategories.observe(this@NotificationsActivity, Observer { categories ->
                if (categories != null) {
                    categoryCount = categories.size
                    if (::categoriesItem.isInitialized) categoriesItem.setVisible(categoryCount > 1)

                    filters = notificationFilters(categories)

                    refresh()
                }
            })
        }

        getNotificationsLive(object: NotificationsLiveListener {
            override fun onReceived(notifications: LiveData<List<AirlaunchNotification>>) {
                // A non-null list replaces the adapter's items; an empty list shows the empty
                // group, otherwise it is hidden.
                notifications.observe(this@NotificationsActivity, Observer { list ->
                    if (list != null) {
                        mAdapter.items = list

                        if (list.isEmpty()) {
                            findViewById<Group>(R.id.emptyGroup).visible()
                        } else {
                            findViewById<Group>(R.id.emptyGroup).gone()
                        }
                    }
                })
            }

        })

        // The result of this fetch is not used here.
        getCategories { isOk, message ->

        }
    }

    /**
     * Sets the spinner, fetches with the current filters, and in the callback clears the spinner
     * and sets the empty state from whatever items the adapter holds at that moment.
     */
    private fun refresh() {
        findViewById<SwipeRefreshLayout>(R.id.pulldown).isRefreshing = true
        getNewNotifications(filters) { isOk, message ->
            findViewById<SwipeRefreshLayout>(R.id.pulldown).isRefreshing = false
            if (mAdapter.items.isEmpty()) {
                findViewById<Group>(R.id.emptyGroup).visible()
            } else {
                findViewById<Group>(R.id.emptyGroup).gone()
            }

            // A message dialog appears only when the fetch failed.
            if (!isOk) {
                // Showing a dialog can throw BadTokenException when the window is no longer valid,
                // for example after the activity has gone; it is only logged.
                try {
                    AlertDialog.Builder(mContext, R.style.MobappiDialog)
                            .setMessage(message)
                            .positive(R.string.ok)
                            .show()
                } catch (e: WindowManager.BadTokenException) {
                    e.elog()
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back first closes an open image preview, hiding both pager and background; only when no
        // preview is showing does it leave the screen.
        if (findViewById<ViewPager2>(R.id.imagePreviewViewpager).isVisible()) {
            findViewById<ViewPager2>(R.id.imagePreviewViewpager).gone()
            findViewById<View>(R.id.imagePreviewBackground).gone()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // Up goes through onBackPressed so it also closes an open preview before leaving.
                onBackPressed()
                true
            }
            R.id.categoriesItem -> {
                startActivity(AirlaunchCategoriesActivity::class.java)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_notifications, menu)

        // categoriesItem is assigned here, and the categories observer reads it once it exists.
        categoriesItem = menu!!.findItem(R.id.categoriesItem).apply { isVisible = categoryCount > 1 }

        return true
    }
}

/**
 * Extension for any Context: passes the title under KEY_TITLE so onCreate uses it instead of the
 * default.
 */
fun Context.openNotifications(title: String) {
    val notificationsIntent = Intent(this, NotificationsActivity::class.java)
    notificationsIntent.putExtra(NotificationsActivity.KEY_TITLE, title)
    startActivity(notificationsIntent)
}
